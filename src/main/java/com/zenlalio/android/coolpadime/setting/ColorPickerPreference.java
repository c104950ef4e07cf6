/*
 * Presents a pen-color dialog with a single-color mode and a two-color gradient mode, each
 * previewed live as its ColorSeekbar moves. Binding the dialog view wires the seekbar and radio
 * listeners, then loads the stored colors, cursor positions and mode from CoolpadIMESetting into
 * the widgets. Closing with a positive result reads those values back and writes every one to the
 * settings, while a negative result discards the edits. The settings singleton must already have
 * its context set before either step runs.
 */
package com.zenlalio.android.coolpadime.setting;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.zenlalio.android.coolpadime.R;
import com.zenlalio.android.coolpadime.common.CoolpadIMELog;

public class ColorPickerPreference extends DialogPreference {
	private SingleColorDraw singleDraw;
	private DoubleColorDraw doubleDraw;
	private ColorSeekbar singleSeekbar;
	private ColorSeekbar doubleSeekbar1;
	private ColorSeekbar doubleSeekbar2;

	private RadioButton singleRadio;
	private RadioButton doubleRadio; 
	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	     setDialogLayoutResource(R.layout.dialog_pencolor);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		// Views are looked up afresh on every bind because each showing of the dialog inflates a
		// new layout, so the fields always point at the current dialog.
		singleDraw = (SingleColorDraw)view.findViewById(R.id.single_colordraw);
		doubleDraw =(DoubleColorDraw)view.findViewById(R.id.double_colordraw);
		singleSeekbar = (ColorSeekbar)view.findViewById(R.id.colorseekbar_single);
		doubleSeekbar1 = (ColorSeekbar)view.findViewById(R.id.colorseekbar_double1);
		doubleSeekbar2 = (ColorSeekbar)view.findViewById(R.id.colorseekbar_double2);
		
		singleSeekbar.setOnColorSeekBarChangeListener(new ColorSeekbar.OnColorSeekBarChangeListener() {
			@Override
			public void onProgressChanged(int nColor) {
				singleDraw.setSingleDrawColor(nColor);
			}
		});

		doubleSeekbar1.setOnColorSeekBarChangeListener(new ColorSeekbar.OnColorSeekBarChangeListener() {
			@Override
			public void onProgressChanged(int nColor) {
				// Pairs the new first color with the second seekbar's current color, so the
				// gradient preview always shows both ends.
				doubleDraw.setDoubleDrawColor(nColor,doubleSeekbar2.getSeekbarColor());
			}
		});
		
		doubleSeekbar2.setOnColorSeekBarChangeListener(new ColorSeekbar.OnColorSeekBarChangeListener() {
			@Override
			public void onProgressChanged(int nColor) {
				doubleDraw.setDoubleDrawColor(doubleSeekbar1.getSeekbarColor(),nColor);
			}
		});

		
		singleRadio =(RadioButton)view.findViewById(R.id.singleradio);
		doubleRadio =(RadioButton)view.findViewById(R.id.doubleradio);
		// The two radios are kept exclusive by hand: checking one unchecks the other, whose
		// listener then sees false and does nothing. Re-checking itself is harmless because
		// setChecked on an unchanged state does not fire the listener again.
		singleRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        if (isChecked ) {
		           singleRadio.setChecked(true);
		           doubleRadio.setChecked(false);
		        }
		    }
		});
		
		doubleRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        if (isChecked) {
		        	singleRadio.setChecked(false);
		        	doubleRadio.setChecked(true);
		        }
		    }
		});
		
		CoolpadIMESetting setting = CoolpadIMESetting.getInstance();
		int nSingleColor = setting.getPenColorSingle();
		int nDoubleColor1 = setting.getPenColorFirst();
		int nDoubleColor2 = setting.getPenColorSecond();
		
		int nPenColorType = setting.getPenColorType();
		
		int nSingleColorBaseX = setting.getPenColorSingleBaseX();
		int nDoubleColor1BaseX = setting.getPenColorFirstBaseX();
		int nDoubleColor2BaseX = setting.getPenColorSecondBaseX();
		
		
		// Colors and cursor positions are restored separately because setSeekbarColor does not
		// move the cursor; without the stored base x, the cursor would sit at its default of 0.
		singleDraw.setSingleDrawColor(nSingleColor);
		doubleDraw.setDoubleDrawColor(nDoubleColor1,nDoubleColor2);
		singleSeekbar.setSeekbarColor(nSingleColor);
		doubleSeekbar1.setSeekbarColor(nDoubleColor1);
		doubleSeekbar2.setSeekbarColor(nDoubleColor2);
		
		singleSeekbar.setPreferenceBaseX(nSingleColorBaseX);
		doubleSeekbar1.setPreferenceBaseX(nDoubleColor1BaseX);
		doubleSeekbar2.setPreferenceBaseX(nDoubleColor2BaseX);
		
		// Runs after the radio listeners are set, so checking one here also clears the other; type
		// 0 means single mode and any other value means double.
		if (nPenColorType == 0) {
			singleRadio.setChecked(true);
		}
		else {
			doubleRadio.setChecked(true);
		}
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult)
		{
			int nSingleColor = singleSeekbar.getSeekbarColor();
			int nDoubleColor1 = doubleSeekbar1.getSeekbarColor();
			int nDoubleColor2 = doubleSeekbar2.getSeekbarColor();
			
			int nSingleColorBaseX = singleSeekbar.getPreferencesBaseX();
			int nDoubleColor1BaseX = doubleSeekbar1.getPreferencesBaseX();
			int nDoubleColor2BaseX = doubleSeekbar2.getPreferencesBaseX();
			
			
			// Encodes the mode the same way the bind step reads it: 0 when single is checked, 1
			// otherwise.
			int nPenColorType = 0;
			if (!singleRadio.isChecked()) {
				nPenColorType = 1;
			}
			
			CoolpadIMESetting setting = CoolpadIMESetting.getInstance();
			setting.setPenColorType(nPenColorType);
			setting.setPenColorSingle(nSingleColor);
			setting.setPenColorFirst(nDoubleColor1);
			setting.setPenColorSecond(nDoubleColor2);
			setting.setPenColorSingleBaseX(nSingleColorBaseX);
			setting.setPenColorFirstBaseX(nDoubleColor1BaseX);
			setting.setPenColorSecondBaseX(nDoubleColor2BaseX);
			
			// Notifies listeners after the values are already saved; the value 0 carries no color,
			// and the returned veto is ignored.
			callChangeListener(0);
			CoolpadIMELog.d("onDialogClosed positiveResult=true nPenColorType="+nPenColorType);
		}
		else {
			CoolpadIMELog.d("onDialogClosed positiveResult=false");
		}
	}
}
