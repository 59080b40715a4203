/*
 * Shows a single-choice list in a dialog and reports the picked value, or a cancel, to the hosting
 * activity, keyed by the fragment tag. newInstance stores a title, parallel arrays of values and
 * display texts, and the current value. onCreateDialog adds one radio button per value and checks
 * the one equal to the current value. A tap on a button reports its value and closes the dialog at
 * once; the only button is Cancel.
 */
package com.pelladex.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelladex.client.R;

public class RadioGroupDialogFragment extends BaseDialogFragment {

	public static final String BUNDLE_KEY_TITLE_TEXT_ID = "title_text_id";
	public static final String BUNDLE_KEY_VALUES = "values";
	public static final String BUNDLE_KEY_TEXTS = "texts";
	public static final String BUNDLE_KEY_VALUE = "value";

	public interface RadioGroupDialogListener {
		void onRadioGroupDialogSelect(String tag, String value);
		void onRadioGroupDialogCancel(String tag);
	}

	private RadioGroupDialogListener mListener;
	
	private RadioGroup mRadioGroup;

    public static RadioGroupDialogFragment newInstance(int titleTextId, String[] values, String[] texts, String value) {
    	
        Bundle args = new Bundle();
		args.putInt(BUNDLE_KEY_TITLE_TEXT_ID, titleTextId);
		args.putStringArray(BUNDLE_KEY_VALUES, values);
		args.putStringArray(BUNDLE_KEY_TEXTS, texts);
        args.putString(BUNDLE_KEY_VALUE, value);

        RadioGroupDialogFragment fragment = new RadioGroupDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // Connect listener
		try {
	        mListener = (RadioGroupDialogListener) getActivity();
	    } catch (ClassCastException classCastException) {
	        throw new ClassCastException(getActivity().toString()
	                + " must implement " + RadioGroupDialogListener.class.getName() + "!");
	    }

	    // Read fragment args
	    int titleTextId;
	    String[] values;
	    String[] texts;
	    String currentValue;
	    
	    Bundle args = getArguments();

		if (args == null) {
			throw new IllegalStateException("Arguments missing!");
		}

		// Falls back to 0 when no title id was passed.
		titleTextId = args.getInt(BUNDLE_KEY_TITLE_TEXT_ID, 0);
	    values = args.getStringArray(BUNDLE_KEY_VALUES);
	    texts = args.getStringArray(BUNDLE_KEY_TEXTS);
        currentValue = args.getString(BUNDLE_KEY_VALUE);
	    
	    // Prepare view
	    LayoutInflater inflater = getActivity().getLayoutInflater();

	    View view = inflater.inflate(R.layout.dialog_radio_group, null);
	    
		mRadioGroup = (RadioGroup) view.findViewById(R.id.container_radio_buttons);

	    // texts must hold at least as many entries as values, since both are indexed by i. If no
	    // value equals currentValue, no button starts checked.
	    for (int i = 0; i < values.length; i++) {
			boolean selected = values[i].equals(currentValue);

        	addRadioButton(i, values[i], texts[i], selected);
	    }
	    
	    // Prepare dialog builder
	    AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
	    		.setTitle(titleTextId)
	            .setView(view)
	            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int id) {
	                	mListener.onRadioGroupDialogCancel(getFragmentTag());
	                }
	            });
	    
	    // Create dialog
	    return builder.create();
	}

	private void addRadioButton(int pos, String value, String text, boolean isSelected) {
		// Inflate RadioButton from layout
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Given a root, inflate attaches the item to mRadioGroup and returns the group itself, so
		// this lookup finds the first child that still carries R.id.radio_button.
		RadioButton radioButton = (RadioButton)
				inflater.inflate(R.layout.view_radio_group_item, mRadioGroup)
				.findViewById(R.id.radio_button);

		// Use position as ID
		radioButton.setId(pos);
		// The tag keeps the value, but the click listener reports the captured value parameter
		// instead.
		radioButton.setTag(value);
		radioButton.setText(text);
		radioButton.setChecked(isSelected);
		radioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The selection is reported before the dialog is dismissed.
				mListener.onRadioGroupDialogSelect(getFragmentTag(), value);
				getDialog().dismiss();
			}
		});
	}

	/**
	 * The back key or an outside tap reports a cancel through the same callback as the Cancel
	 * button.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);

		mListener.onRadioGroupDialogCancel(getFragmentTag());
	}

	/**
	 * A null tag becomes "", so listeners always receive a non-null string.
	 */
	private String getFragmentTag() {
		String tag = getTag();
	
		if (tag == null) {
			tag = "";
		}
		
		return tag;
	}
}
