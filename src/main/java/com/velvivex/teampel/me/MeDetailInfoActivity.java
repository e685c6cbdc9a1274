/*
 * Lets the user change their own card's signature and head icon. For the head icon, a menu dialog
 * offers camera or gallery, and the result comes back to onActivityResult. The picture is then
 * sent to a crop activity for a 176x176 PNG. The cropped bitmap is passed to the native
 * editUserHeadIcon, which returns a command number. A registered EditHeadIconEvent waits for the
 * reply with that number, then hides the progress dialog and shows a toast. Temporary files under
 * the documents entry are deleted once cropping ends, and onDestroy releases the menu, the
 * progress dialog and the handler.
 */
package com.velvivex.teampel.me;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.velvivex.teampel.R;
import com.velvivex.teampel.TeampelNetState;
import com.velvivex.teampel.Utility;
import com.velvivex.teampel.jnihelper.JniCppCallback;
import com.velvivex.teampel.setting.SettingWrapper;
import com.velvivex.teampel.user.TeampelUser;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class MeDetailInfoActivity extends com.velvivex.teampel.vcard.VCardDetailInfoActivity {
    protected ProgressDialog mProgress;
    /**
     * Command number returned by editUserHeadIcon; the event handler acts only on a reply carrying
     * this number, then sets it to -1.
     */
    private int mCmdNo;
    public final static int PHOTO_CAPTURE = 1;
    public final static int PHOTO_GALLERY = 2;
    public final static int PHOTO_CROP = 3;
    /**
     * Temporary file paths for the camera shot, the copied crop input and the crop output; each
     * crop outcome except a missing bitmap deletes these files and nulls the paths.
     */
    private String mCaptureImagePath;
    private String mCropInputPath;
    private String mCropOutputPath;
    /**
     * Set when the head icon menu is shown and nulled by the fragment's onDismiss, so onDestroy
     * dismisses only a menu that is still open.
     */
    private MeDetailInfoActivity.HeadIconMenuDialogFragment mCatalogMenu;
    /**
     * Non-null only while a head icon save is waiting for its reply.
     */
    protected MeDetailInfoActivity.EditHeadIconEvent mEvent;

    public MeDetailInfoActivity(TeampelUser user) {
        super(user);
    }

    @Override
    public void onDestroy() {
        if (mCatalogMenu != null) {
            // A menu that the activity's teardown already removed has no manager to leave.
            if (mCatalogMenu.getFragmentManager() != null)
                mCatalogMenu.dismiss();
            mCatalogMenu = null;
        }
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
        if (mEvent != null) {
            // Unregistering here keeps the handler from being called after the activity is gone.
            MeWrapper.unregisterEditUserEventHandler(mEvent);
            mEvent = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onChooseSignature() {
        // Both edit actions need a network connection; offline the tap does nothing.
        if (TeampelNetState.isNetConnectedEx(getView().getContext()))
            getRealActivity().startFakeActivity(new EditSignature(getUser().getSignature()));
    }

    @Override
    protected void onChooseHeadIcon() {
        if (TeampelNetState.isNetConnectedEx(getView().getContext())) {
            mCatalogMenu = new MeDetailInfoActivity.HeadIconMenuDialogFragment(MeDetailInfoActivity.this);
            mCatalogMenu.show(getRealActivity().getFragmentManager(), "take_headicon_menu");
        }
    }

    /**
     * Static, so the platform can re-create it through the no-argument constructor; the owning
     * card is set only by the package constructor.
     */
    public static class HeadIconMenuDialogFragment extends DialogFragment {
        private MeDetailInfoActivity mOwner;

        /**
         * Used when the fragment is re-created; mOwner stays null, which onCreate handles.
         */
        public HeadIconMenuDialogFragment() {
        }

        HeadIconMenuDialogFragment(MeDetailInfoActivity owner) {
            mOwner = owner;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A menu restored with a re-created activity has lost its card, so it closes.
            if (mOwner == null) {
                setShowsDialog(false);
                dismissAllowingStateLoss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mOwner.getView().getContext());
            ArrayList<String> items = new ArrayList<String>();
            // The options are read by position: index 0 opens the camera and index 1 the gallery,
            // so the array's order must match onClick.
            CharSequence[] list = getResources().getStringArray(R.array.pick_headicon_option);

            builder.setItems(list, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        mOwner.PickPicureFromCamera();
                    } else if (which == 1) {
                        mOwner.PickPictureFromGallery();
                    }
                }
            });

            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Clears the owner's reference so onDestroy does not dismiss this menu again.
            mOwner.mCatalogMenu = null;
            super.onDismiss(dialog);
        }
    }

    void PickPicureFromCamera() {
        // The file name is fixed, so each capture overwrites the last.
        mCaptureImagePath = SettingWrapper.GetLocalDocumentsEntry() + "/tempcapture.jpg";
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes the picture to this file, and PHOTO_CAPTURE then
        // crops from mCaptureImagePath.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new java.io.File(mCaptureImagePath)));
        startActivityForResult(intent, PHOTO_CAPTURE);
    }

    void PickPictureFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, PHOTO_GALLERY);
    }

    /**
     * Checks ASCII ranges only; for example 'é' or '_' returns false.
     */
    boolean isLetterOrDigit(char ch) {
        if ( ('A' <= ch && ch <= 'Z') || ('a' <= ch && ch <= 'z') || ('0' <= ch && ch <= '9'))
            return true;;
        return false;
    }

    /**
     * Accepts a path only if every character is an ASCII letter, digit, '/', '_', '.' or '-' and
     * the file exists, is readable and is not empty. For example, "/sdcard/a b.jpg" fails at the
     * space. Crop copies gallery images that fail this test.
     */
    boolean isValidPath(String path) {
        boolean valid = false;
        char[] chars = path.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] != '/' && chars[i] != '_' && chars[i] != '.' && chars[i] != '-' && !isLetterOrDigit(chars[i])) {
                return valid;
            }
        }
        //test read
        java.io.File tmpFile = new java.io.File(path);
        if (tmpFile.exists() && tmpFile.canRead() && tmpFile.length() != 0L)
            valid = true;
        return valid;
    }

    void DeleteImage(String path) {
        Utility.OutputDebug("HeadIcon, DeleteImage=" + path);
        if (path != null) {
            java.io.File tmp = new java.io.File(path);
            if (tmp != null && tmp.exists()) {
                tmp.delete();
            }
        }
    }

    /**
     * Copies the file to "cropin" plus the original extension under the documents entry, e.g.
     * "/x/My Pic.JPG" becomes "<docs>/cropin.JPG". With no '.' in the path, or if copying fails,
     * the input path is returned unchanged. mCropInputPath is set only after a successful copy, so
     * cleanup deletes the copy and never the user's original.
     */
    String CopyImage(String input) {
        String output = input;
        Utility.OutputDebug("HeadIcon, input=" + input);
        int pos = input.lastIndexOf('.');
        if (pos != -1) {
            String ext = input.substring(pos, input.length());
            Utility.OutputDebug("HeadIcon, ext=" + ext);
            if (ext != null && !ext.isEmpty()) {
                String tmp = SettingWrapper.GetLocalDocumentsEntry() + "/cropin" + ext;
                Utility.OutputDebug("HeadIcon, tmp=" + ext);

                java.io.InputStream in = null;
                java.io.OutputStream out = null;
                try {
                    in  = new java.io.FileInputStream(input);
                    out = new java.io.FileOutputStream(tmp);

                    // 将该输入流的数据写入到输出流中
                    byte[] b = new byte[1024];
                    int count = 0;
                    while ((count = in.read(b)) > 0) {
                        out.write(b, 0, count);
                    }

                    // 关闭输入流
                    in.close();
                    // 关闭输出流
                    out.close();
                }
                catch (Exception e) {
                    // The finally block still runs and closes the streams; the crop then uses the
                    // original path.
                    return input;
                }
                finally {
                    // After a successful copy both streams are already closed; these calls cover
                    // the failure path.
                    try { if (in != null) in.close(); } catch (java.io.IOException e) { }
                    try { if (out != null) out.close(); } catch (java.io.IOException e) { }
                }
                mCropInputPath = tmp;
                output = tmp;
            }
        }
        return output;
    }

    /**
     * Camera shots sit under the documents entry with a plain name and are cropped in place;
     * gallery paths are copied first when isValidPath rejects them.
     */
    void Crop(String image, boolean fromCamera) {
        String inputPath = image;
        if (!fromCamera) {
            if (!isValidPath(image)) {
                inputPath = CopyImage(image);
            }
        }
        mCropOutputPath = SettingWrapper.GetLocalDocumentsEntry() + "/cropout.png";
        Utility.OutputDebug("HeadIcon,begin Crop image1=" + image + ",real input=" + inputPath + ",output=" + mCropOutputPath);

        // Asks for a square 176x176 PNG, both as a bitmap in the result ("return-data") and as a
        // file at mCropOutputPath; the PHOTO_CROP branch tries both.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(Uri.fromFile(new java.io.File(inputPath)), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 176);
        intent.putExtra("outputY", 176);
        intent.putExtra("outputFormat", "PNG");
        intent.putExtra("noFaceDetection", true); // no face detection
        intent.putExtra("return-data", true);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new java.io.File(mCropOutputPath)));
        // putExtra replaces the earlier "outputFormat" value under the same key.
        intent.putExtra("outputFormat",Bitmap.CompressFormat.PNG.toString());
        startActivityForResult(intent, PHOTO_CROP);
        Utility.OutputDebug("HeadIcon, do Crop");
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Utility.OutputDebug("HeadIcon, onActivityResult, req=" + requestCode + ",result=" + resultCode);
        switch (requestCode) {
            case PHOTO_CAPTURE:
                // 0 is Activity.RESULT_CANCELED.
                if (resultCode == 0) {
                    return false;
                }
                Crop(mCaptureImagePath, true);
                break;
            case PHOTO_GALLERY: {
                    if (resultCode == 0) {
                        return false;
                    }
                    if (data != null) {
                        Uri selectedImage = data.getData();
                        Utility.OutputDebug("HeadIcon selectedImage=" + selectedImage + ",scheme=" + selectedImage.getScheme());
                        // A null or "file" scheme gives a usable path directly; a "content" URI is
                        // resolved through the MediaStore DATA column.
                        if (selectedImage.getScheme() == null || selectedImage.getScheme().equals("file")) {
                            Utility.OutputDebug("HeadIcon 1");
                            String imagePath = selectedImage.getPath();
                            Utility.OutputDebug("HeadIcon, image path=" + imagePath);
                            Crop(imagePath, false);
                        } else if (selectedImage.getScheme().equals("content")) {
                            Utility.OutputDebug("HeadIcon 2");
                            String[] filePathColumn = {MediaStore.Images.Media.DATA};
                            Activity activity = getRealActivity();
                            Cursor cursor = activity.getContentResolver().query(selectedImage,
                                    filePathColumn, null, null, null);
                            Utility.OutputDebug("cursor=" + cursor);
                            if (cursor != null) {
                                String imagePath = null;
                                if (cursor.moveToFirst()) {
                                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                    // With no row or no DATA column, nothing is cropped and the
                                    // method still returns true.
                                    if (columnIndex != -1)
                                        imagePath = cursor.getString(columnIndex);
                                }
                                cursor.close();
                                if (imagePath != null)
                                    Crop(imagePath, false);
                            }
                        }
                    }
                }
                break;
            case PHOTO_CROP:
                // -1 is Activity.RESULT_OK; any other result deletes all three temporary files and
                // clears their paths.
                if (resultCode != -1) {
                    DeleteImage(mCaptureImagePath);
                    DeleteImage(mCropInputPath);
                    DeleteImage(mCropOutputPath);
                    mCaptureImagePath = null;
                    mCropInputPath = null;
                    mCropOutputPath = null;
                    return false;
                }
                // Looks for the bitmap in the intent extra, then in the extras bundle, then by
                // decoding the file at mCropOutputPath.
                Bitmap bitmap = data != null ? (Bitmap) data.getParcelableExtra("data") : null;
                Utility.OutputDebug("HeadIcon, bitmap1=" + bitmap );
                if (bitmap == null && data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        bitmap = (Bitmap) extras.getParcelable("data");
                        Utility.OutputDebug("HeadIcon, bitmap2=" + bitmap );
                    }
                }
                if (bitmap == null && mCropOutputPath != null) {
                    java.io.File f = new java.io.File(mCropOutputPath);
                    Uri tmp = Uri.fromFile(f);
                    try {
                        java.io.InputStream in = getRealActivity().getContentResolver().openInputStream(tmp);
                        try {
                            bitmap = BitmapFactory.decodeStream(in);
                        }
                        finally {
                            try { if (in != null) in.close(); } catch (java.io.IOException e) { e.printStackTrace(); }
                        }
                    }
                    catch (java.io.FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    Utility.OutputDebug("HeadIcon, bitmap3=" + bitmap);
                }
                if (bitmap != null) {
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    Utility.OutputDebug("HeadIcon, Croped data width=" + width + " height=" + height);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value of 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

                    mCmdNo = MeWrapper.editUserHeadIcon(stream.toByteArray(), width, height);
                    Utility.OutputDebug("HeadIcon, begin editUserHeadIcon, cmdNo=" + mCmdNo);
                    // A positive number means the request was accepted; the reply comes later
                    // through EditHeadIconEvent, which this registers.
                    if (mCmdNo > 0) {
                        mEvent = new MeDetailInfoActivity.EditHeadIconEvent();
                        MeWrapper.registerEditUserEventHandler(mEvent);
                        showProgress(R.string.me_information_save_progressing);
                    }
                    else {
                        Toast.makeText(getRealActivity(), R.string.me_information_save_error, Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Utility.OutputDebug("HeadIcon, Crop result not have bitmap");
                    // Leaving here skips cleanup, so the temporary files and paths remain until a
                    // later crop ends.
                    break;
                }

                // Cleanup runs whether or not the request was accepted, since the bytes were
                // already passed to editUserHeadIcon.
                DeleteImage(mCaptureImagePath);
				DeleteImage(mCropInputPath);
                DeleteImage(mCropOutputPath);
                mCaptureImagePath = null;
                mCropInputPath = null;
                mCropOutputPath = null;
                break;
        }
        return true;
    }

    /**
     * An inner class, so it can read and reset the activity's mCmdNo and mEvent.
     */
    private class EditHeadIconEvent extends JniCppCallback implements MeWrapper.TeampelEditUserEventHandler {
        @Override
        public void onEditUser(int result, int cmdType, int cmdNo) {
            // Replies for other commands are ignored, and resetting mCmdNo to -1 means a repeated
            // reply is not handled twice.
            if (cmdNo == mCmdNo) {
                mCmdNo = -1;
                hideProgress();
                MeWrapper.unregisterEditUserEventHandler(mEvent);
                mEvent = null;
                if (result == MeWrapper.G_Result_Ok) {
                    Toast.makeText(getRealActivity(), R.string.me_information_save_success, Toast.LENGTH_SHORT).show();
                }
                else if (result == MeWrapper.G_Result_Timeout) {
                    Toast.makeText(getRealActivity(), R.string.me_information_save_timeout, Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(getRealActivity(), R.string.me_information_save_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    protected void showProgress(int stringid) {
        // No title and not cancelable, so it stays until hideProgress or onDestroy dismisses it.
        mProgress = ProgressDialog.show(getView().getContext(),
                                        null,
                                        getView().getContext().getString(stringid),
                                        false,
                                        false,
                                        null);
    }

    protected void hideProgress() {
        // Does nothing when no dialog is showing.
        if ( mProgress != null ) {
            mProgress.dismiss();
            mProgress = null;
        }
    }
}
