/*
 * Shows a read-only details dialog for a node, built from values passed in the fragment arguments.
 * onCreateDialog reads those values and converts the two timestamps from the UTC database format
 * to local long dates. It fills a scrolling layout and wraps it in an AlertDialog with a single OK
 * button. The constructor builds the two date formats once per fragment instance.
 */
package com.pelladex.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelladex.client.PelladexConstants;
import com.pelladex.client.R;
import com.pelladex.client.util.BrandingUtils;
import com.pelladex.client.util.FormatUtils;
import com.pelladex.client.util.ObjectUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class NodeDetailsDialogFragment extends BaseDialogFragment {

	public static final String BUNDLE_KEY_TYPE = "type";
	public static final String BUNDLE_KEY_NAME = "name";
	public static final String BUNDLE_KEY_EXTENSION = "extension";
	public static final String BUNDLE_KEY_SIZE = "size";
	public static final String BUNDLE_KEY_PATH = "path";
	public static final String BUNDLE_KEY_CREATED_AT = "created_at";
	public static final String BUNDLE_KEY_CHANGED_AT = "changed_at";
	public static final String BUNDLE_KEY_CREATED_BY = "created_by";
	public static final String BUNDLE_KEY_CHANGED_BY = "changed_by";
	public static final String BUNDLE_KEY_FILE_CLASS = "file_class";
	public static final String BUNDLE_KEY_NOTES = "notes";

	/**
	 * Reads timestamps written in the database format, interpreting them as UTC.
	 */
	private final SimpleDateFormat mDatePars;
	/**
	 * Formats dates for display in the device's default time zone, so a UTC timestamp appears
	 * shifted to local time.
	 */
	private final SimpleDateFormat mDateForm;

	public NodeDetailsDialogFragment() {
		super();
		
		mDatePars = new SimpleDateFormat(PelladexConstants.DATE_FORMAT_DB, Locale.getDefault());
		mDatePars.setTimeZone(TimeZone.getTimeZone("UTC"));
		mDateForm = new SimpleDateFormat(PelladexConstants.DATE_FORMAT_VIEW_LONG, Locale.getDefault());
		mDateForm.setTimeZone(TimeZone.getDefault());
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // Read fragment args
	    String type, name, extension, path, createdBy, changedBy, notes;
	    long size;
	    Date createdAt, changedAt;
	    int fileClass;
	    
	    Bundle args = getArguments();

		if (args == null) {
			throw new IllegalStateException("Arguments missing!");
		}

		type = args.getString(BUNDLE_KEY_TYPE);
	    name = args.getString(BUNDLE_KEY_NAME);
	    extension = args.getString(BUNDLE_KEY_EXTENSION);
	    // The extension is joined with a dot; for example, "notes" and "txt" give "notes.txt", and
	    // a null extension leaves the name as it is.
	    if (extension != null) {
	    	name += "." + extension;
		}
	    size = args.getLong(BUNDLE_KEY_SIZE);
	    path = args.getString(BUNDLE_KEY_PATH);
		// Any failure, including a missing timestamp or one not in the database format, falls back
		// to Date(0), the Unix epoch. The dialog then shows the epoch in local time instead of
		// failing.
		try {
	    	createdAt = mDatePars.parse(args.getString(BUNDLE_KEY_CREATED_AT));
		} catch (Exception e) {
			createdAt = new Date(0);
		}
		try {
	    	changedAt = mDatePars.parse(args.getString(BUNDLE_KEY_CHANGED_AT));
		} catch (Exception e) {
			changedAt = new Date(0);
		}
		createdBy = args.getString(BUNDLE_KEY_CREATED_BY);
	    changedBy = args.getString(BUNDLE_KEY_CHANGED_BY);
		// getInt yields 0 when the key is absent, so a missing class is looked up as class 0.
		fileClass = args.getInt(BUNDLE_KEY_FILE_CLASS);
		notes = args.getString(BUNDLE_KEY_NOTES);
		
	    // Prepare view
	    LayoutInflater inflater = getActivity().getLayoutInflater();

	    // Inflated without a parent because setView on the builder below attaches it to the
	    // dialog.
	    ScrollView view = (ScrollView) inflater.inflate(R.layout.dialog_node_details, null);

	    TextView nameTextView = (TextView) view.findViewById(R.id.view_name_content);
	    TextView sizeTextView = (TextView) view.findViewById(R.id.view_size_content);
	    TextView pathTextView = (TextView) view.findViewById(R.id.view_path_content);
	    LinearLayout classContainer = (LinearLayout) view.findViewById(R.id.container_file_class);
		ImageView classImageView = (ImageView) view.findViewById(R.id.image_file_class_content);
		TextView classTextView = (TextView) view.findViewById(R.id.view_file_class_content);
	    TextView createdAtTextView = (TextView) view.findViewById(R.id.view_created_at_content);
	    TextView createdByTextView = (TextView) view.findViewById(R.id.view_created_by_content);
	    TextView changedAtTextView = (TextView) view.findViewById(R.id.view_changed_at_content);
	    TextView changedByTextView = (TextView) view.findViewById(R.id.view_changed_by_content);
	    LinearLayout notesContainer = (LinearLayout) view.findViewById(R.id.container_notes);
	    TextView notesTextView = (TextView) view.findViewById(R.id.view_notes_content);
	    
	    // Set values
		nameTextView.setText(name);
		// The raw byte count is shown only through FormatUtils' readable form, never as the plain
		// long.
		sizeTextView.setText(FormatUtils.createReadableByteCountString(size));
		pathTextView.setText(path);

	    // ObjectUtils.equals handles a null type without throwing; only files get the class row
	    // made visible and filled.
	    if (ObjectUtils.equals(type, PelladexConstants.NodeTypes.FILE)) {
	    	classContainer.setVisibility(View.VISIBLE);
	    	classImageView.setImageResource(BrandingUtils.getClassDrawableId(fileClass));
	    	classTextView.setText(BrandingUtils.getClassTextId(fileClass));
		}

	    createdAtTextView.setText(mDateForm.format(createdAt));
	    createdByTextView.setText(createdBy);
	    changedAtTextView.setText(mDateForm.format(changedAt));
	    changedByTextView.setText(changedBy);
		// The notes row is made visible only when notes were passed.
		if (notes != null) {
			notesContainer.setVisibility(View.VISIBLE);
			notesTextView.setText(notes);
		}

	    // Prepare dialog builder
	    AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
	    		.setTitle(R.string.title_details)
	            .setView(view)
	            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                // The listener does nothing itself; AlertDialog closes after a button press,
	                // so OK only closes the dialog.
	                @Override
	                public void onClick(DialogInterface dialog, int id) {
	                }
	            });

	    return builder.create();
	}
	
	/**
	 * Adds nothing to the saved state; the content is rebuilt from the arguments when the dialog
	 * is recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}
}
