/*
 * Bottom sheet offering create-room, create-folder, upload-file, upload-photo, upload-video and
 * take-photo actions to the host activity. newInstance stores whether the create-room row is
 * shown. onCreateView reads that flag, binds the host as CreateDialogListener, inflates the rows
 * and makes this fragment their click listener. A click calls the matching host callback and then
 * dismisses the sheet.
 */
package com.pelladex.client.view;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelladex.client.R;

/**
 * Bottom sheet dialog fragment with create and upload actions.
 */
public class CreateDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Argument key read in onCreateView to decide whether the create-room row is visible.
     */
    public static final String BUNDLE_KEY_SHOW_CREATE_ROOM_ACTION = "show_create_room_action";

    /**
     * The activity that hosts this dialog fragment must implement {@link CreateDialogListener}.
     */
    public interface CreateDialogListener {
        void onCreateRoom();
        void onCreateFolder();
        void onUploadFile();
        void onUploadPhoto();
        void onUploadVideo();
        void onTakePhoto();
    }


    private CreateDialogListener mListener;


    /**
     * The way to supply the arguments; onCreateView throws IllegalStateException when they are
     * missing.
     */
    public static CreateDialogFragment newInstance(boolean showCreateRoomAction) {
        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_KEY_SHOW_CREATE_ROOM_ACTION, showCreateRoomAction);

        CreateDialogFragment fragment = new CreateDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-creates fragments through a public no-argument constructor, so all setup
     * comes from the arguments.
     */
    public CreateDialogFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The view returned by the super call is not used; the inflated layout below is returned
        // instead.
        super.onCreateView(inflater, container, savedInstanceState);

        // Read extras
        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalStateException("Arguments missing!");
        }

        boolean showCreateRoomAction = args.getBoolean(BUNDLE_KEY_SHOW_CREATE_ROOM_ACTION);

        // Verify that the host activity implements the callback interface
        try {
            // Casting at view creation makes a host without the interface fail when the sheet
            // opens rather than on the first click. The rethrown exception names the host class.
            mListener = (CreateDialogListener) getActivity();
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(getActivity().toString()
                    + " must implement " + CreateDialogListener.class.getName() + "!");
        }

        // Inflate view
        View view = inflater.inflate(R.layout.dialog_create, container);

        // Create room
        View createRoomView = view.findViewById(R.id.container_create_room);
        // All rows share this fragment as their listener; onClick tells them apart by view id.
        createRoomView.setOnClickListener(this);

        // Create folder
        View createFolderView = view.findViewById(R.id.container_create_folder);
        createFolderView.setOnClickListener(this);

        // Upload file
        View uploadFileView = view.findViewById(R.id.container_upload_file);
        uploadFileView.setOnClickListener(this);

        // Upload photo
        View uploadPhotoView = view.findViewById(R.id.container_upload_photo);
        uploadPhotoView.setOnClickListener(this);

        // Upload video
        View uploadVideoView = view.findViewById(R.id.container_upload_video);
        uploadVideoView.setOnClickListener(this);

        // Use camera
        View useCameraView = view.findViewById(R.id.container_use_camera);
        useCameraView.setOnClickListener(this);

        // GONE removes the row from the layout, so it takes no space and can't be clicked even
        // though its listener is set.
        if (!showCreateRoomAction) {
            createRoomView.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        // Each row id maps to one host callback. Unknown ids call nothing, but every click,
        // including those, still dismisses the sheet.
        switch (view.getId()) {
            case R.id.container_create_room:
                mListener.onCreateRoom();
                break;
            case R.id.container_create_folder:
                mListener.onCreateFolder();
                break;
            case R.id.container_upload_file:
                mListener.onUploadFile();
                break;
            case R.id.container_upload_photo:
                mListener.onUploadPhoto();
                break;
            case R.id.container_upload_video:
                mListener.onUploadVideo();
                break;
            case R.id.container_use_camera:
                mListener.onTakePhoto();
                break;
            default:
                // No action
                break;
        }

        // Dismiss the dialog
        dismiss();
    }
}
