/*
 * Container view that, once inflated, finds its spelling bar child by the id candidates and keeps
 * it in mCandidateView.
 */
package com.zenlalio.android.coolpadime.touchime;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zenlalio.android.coolpadime.R;

/**
 * Holds the spelling bar of the 9-key pinyin keyboard; the IME shows it as its candidates view.
 */
public class YLCandidateContainer extends LinearLayout
{
	private YLCandidateView mCandidateView = null;

	public YLCandidateContainer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Finds the children; runs once after inflation, before the manager has an engine.
	 */
	void initViews()
	{
		// Gives null if no child has that id, and fails with ClassCastException if the id belongs
		// to another kind of view.
		mCandidateView = (YLCandidateView) findViewById(R.id.candidates);
	}
}
