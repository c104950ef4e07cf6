/*
 * A ListView of strings for popup menus whose rows take top, center or bottom backgrounds by
 * position, with a highlighted variant for the selected row. When rows are bound, the adapter
 * highlights the default index set by setDefaultSelItem. Touch events call setSelItem to repaint
 * the visible rows directly and, on release, notify the class's own click listener with the row
 * position. Because setSelItem changes the child views only, a later rebind by the adapter applies
 * the default highlight again.
 */
package com.zenlalio.android.coolpadime.touchime;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlalio.android.coolpadime.R;

public class PopupListView extends ListView {
    public interface OnItemClickListener {
        void onItemClick(View view, int position, long id);
    }

    /**
     * Opaque white text for the selected row and opaque black text for the others.
     */
    private int mSelColor = 0xffffffff;
    private int mNormalColor = 0xff000000;
    /**
     * INVALID_POSITION matches no row, so no row is highlighted when the adapter binds views.
     */
    private int mSelItemDefault = INVALID_POSITION;
    private OnItemClickListener mOnItemClickListener;
    private Drawable mUpNorDraw;
    private Drawable mUpSelDraw;
    private Drawable mCenterNorDraw;
    private Drawable mCenterSelDraw;
    private Drawable mDownNorDraw;
    private Drawable mDownSelDraw;

    public PopupListView(Context context) {
        super(context);
        setCacheColorHint(0);
        setSelector(R.drawable.popup_drawble);
        // Dividers are removed; rows are styled only by the six drawables loaded below.
        setDivider(null);
        setDividerHeight(0);

        mUpNorDraw = getContext().getResources().getDrawable(R.drawable.popuplist_up_normal);
        mUpSelDraw = getContext().getResources().getDrawable(R.drawable.popuplist_up_select);
        mCenterNorDraw = getContext().getResources().getDrawable(R.drawable.popuplist_center_normal);
        mCenterSelDraw = getContext().getResources().getDrawable(R.drawable.popuplist_center_select);
        mDownNorDraw = getContext().getResources().getDrawable(R.drawable.popuplist_down_normal);
        mDownSelDraw = getContext().getResources().getDrawable(R.drawable.popuplist_down_select);
    }

    public void setPopupListData(String[] listString) {
        // A null array keeps the current adapter.
        if (listString != null) {
            this.setAdapter(new MenuAdapter<String>(getContext(), R.layout.popup_list_item,
                    listString));
        }
    }

    public void setSelItem(int nSelIndex) {
        // Only visible rows have child views: position i is child i - getFirstVisiblePosition().
        for (int i = getFirstVisiblePosition(); i <= getLastVisiblePosition(); i++) {
            View viewItem = getChildAt(i - getFirstVisiblePosition());
            // Resets every visible row to its normal background and black text: position 0 gets
            // the top image, the last position gets the bottom image, and the others get the
            // center image.
            if (i == 0) {
                viewItem.setBackgroundDrawable(mUpNorDraw);
            } else if (i == getCount() - 1) {
                viewItem.setBackgroundDrawable(mDownNorDraw);
            } else {
                viewItem.setBackgroundDrawable(mCenterNorDraw);
            }
            
            TextView textView = (TextView)viewItem.findViewById(R.id.textitem);
            textView.setTextColor(mNormalColor);
            // The same padding is reapplied here and in getView, since setting a background
            // drawable can replace a view's padding.
            textView.setPadding(40, 4, 0, 0);
        }

        // nSelIndex must be a visible position.
        View viewSel = getChildAt(nSelIndex - getFirstVisiblePosition());
        // With a single item, position 0 takes the top background because that test comes first.
        if (nSelIndex == 0) {
            viewSel.setBackgroundDrawable(mUpSelDraw);
        } else if (nSelIndex == getCount() - 1) {
            viewSel.setBackgroundDrawable(mDownSelDraw);
        } else {
            viewSel.setBackgroundDrawable(mCenterSelDraw);
        }

        TextView textView = (TextView)viewSel.findViewById(R.id.textitem);
        textView.setTextColor(mSelColor);
        textView.setPadding(40, 4, 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();
        // A touch outside any row goes straight to ListView without repainting.
        int motionPosition = pointToPosition(x, y);
        if (motionPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            setSelItem(motionPosition);
            break;

        // A release both highlights the row and fires the custom listener, and ListView still
        // receives the event afterwards.
        case MotionEvent.ACTION_UP:
            setSelItem(motionPosition);
            performItemClick(x, y);
            break;
        case MotionEvent.ACTION_MOVE:
            setSelItem(motionPosition);
            break;
        default:
            break;
        }
        return super.onTouchEvent(ev);
    }

    private void performItemClick(int x, int y) {
        // The position is recomputed from the release point, and the id passed to the listener is
        // that same position.
        int nSelIndex = pointToPosition(x, y);
        if (nSelIndex != INVALID_POSITION) {
            View viewItem = getChildAt(nSelIndex - getFirstVisiblePosition());
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(viewItem, nSelIndex, nSelIndex);
            }
        }
    }

    /**
     * This overload takes PopupListView.OnItemClickListener, so it is separate from the listener
     * that ListView itself accepts.
     */
    public void setOnItemClickListener(
            PopupListView.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Takes effect only when the adapter next binds rows; it does not repaint views already shown.
     */
    public void setDefaultSelItem(int nIndex) {
        mSelItemDefault = nIndex;
    }
    public class MenuAdapter<T> extends ArrayAdapter<T> {
        public MenuAdapter(Context context, int textViewResourceId, T[] objects) {  
            super(context, textViewResourceId, objects);  
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // Binding follows the same top, center and bottom rules as setSelItem, keyed on
            // mSelItemDefault instead of the touched row.
            if (mSelItemDefault == position) {
                if (mSelItemDefault == 0) 
                    view.setBackgroundDrawable(mUpSelDraw);
                else if (mSelItemDefault == getCount() - 1) 
                    view.setBackgroundDrawable(mDownSelDraw);
                else 
                    view.setBackgroundDrawable(mCenterSelDraw);
                TextView textView = (TextView)view.findViewById(R.id.textitem);
                textView.setTextColor(mSelColor);
                textView.setPadding(40, 4, 0, 0);
            } else {
                if (position == 0) 
                    view.setBackgroundDrawable(mUpNorDraw);
                else if (position == getCount() - 1) 
                    view.setBackgroundDrawable(mDownNorDraw);
                else 
                    view.setBackgroundDrawable(mCenterNorDraw);
                TextView textView = (TextView)view.findViewById(R.id.textitem);
                textView.setTextColor(mNormalColor);
                textView.setPadding(40, 4, 0, 0);
            }
            return view;
        }
    }  
}
