/*
 * Lets the user browse device images from MediaStore in a grid, filtered by album, and returns
 * either a list of picked photos or one cropped photo to the caller. launchForPick and
 * launchForCut set the "type" and "count" extras, which onCreate reads into pickType and maxCount.
 * A grid tap opens the camera at position 0, and otherwise opens the preview activity or the crop
 * library. Those results return through onActivityResult, which finishes with RESULT_LIST or
 * RESULT_PHOTO. Two loader callbacks fill photoList and photoDirList asynchronously and push them
 * into the adapters, while checkedPhotoList is handed to PhotoGridAdapter and drives the finish
 * and preview labels.
 */
package com.aldelin.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;
import com.aldelin.mobilelibrary.R;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Function: 图片选择
 */
public class PhotoGridActivity extends FragmentActivity implements View.OnClickListener
{

    /**
     * collector for picked photos.
     */
    private ArrayList<Photo> checkedPhotoList = new ArrayList<Photo>();


    /**
     * Extra keys for the result Intent: RESULT_LIST carries the ArrayList of Photo built in
     * onFinishPick, and RESULT_PHOTO carries the absolute path of the cropped file.
     */
    public static final String RESULT_LIST = "photo_list";
    public static final String RESULT_PHOTO = "photo";

    /**
     * Overwritten in onCreate from the "count" extra, which defaults to 1 there, so this initial
     * value only holds before onCreate runs.
     */
    private int maxCount = 3;//默认最多可以选取

    /**
     * Read from the "type" extra in onCreate; TYPE_SELECT collects photos for RESULT_LIST, while
     * TYPE_CUT sends a single photo to cropping and returns RESULT_PHOTO.
     */
    private int pickType = TYPE_SELECT;
    /**
     * pick type: select photos.
     */
    public static final int TYPE_SELECT = 0;
    /**
     * pick type: cut a photo.
     */
    public static final int TYPE_CUT = 1;
    /**
     * request code for preview.
     */
    public static final int REQUEST_VIEW_CODE = 0x4E21;
    /**
     * request code for taking a photo.
     */
    public static final int REQUEST_TAKE_PHOTO = 0x4E23;
    /**
     * request code for cut.
     */
    public static final int REQUEST_CUT_CODE = 0x1A35;

    /**
     * cache photos dir.
     */
    File CACHE_DIR = Environment.getExternalStorageDirectory();
    /**
     * temp photo base name.
     */
    String CROP_PHOTO_BASE_NAME = "crop_photo_temp_";
    /**
     * temp photo index used.
     */
    static int CROP_PHOTO_INDEX = 1;
    /**
     * select photo dir button.
     */
    private TextView photoDirButton;
    /**
     * select photo dir panel.
     */
    private ListView photoDirListView;
    /**
     * display photos.
     */
    private GridView photoGridView;
    /**
     * finish button.
     */
    private TextView pickFinishButton;
    /**
     * preview button.
     */
    private TextView previewButton;
    /**
     * current select photo dir id.
     * <p/>
     * null for all photos.
     */
    private String currentDirId;
    /**
     * first photo's path before ListView display
     */
    private String firstPhotoPath;
    /**
     * photo dirs.
     */
    private List<PhotoDir> photoDirList;
    /**
     * photos.
     */
    private List<Photo> photoList;
    
    /**
     * Both adapters are created lazily on the first load result; the dir adapter is only assigned
     * once, while the grid adapter later receives new lists through setItems.
     */
    private PhotoDirAdapter photoDirAdapter;
    private PhotoGridAdapter photoGridAdapter;
    /**
     * captured photo file.
     **/
    private File photoTakeFile = null;


    /**
     * Starts the picker in crop mode; no "count" extra is put, so onCreate falls back to a
     * maxCount of 1.
     */
    public static void launchForCut(Activity context, int requestCode)
    {
        Intent intent = new Intent(context, PhotoGridActivity.class);
        intent.putExtra("type", TYPE_CUT);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts the picker in multi-select mode; count becomes maxCount, the cap checked on the
     * camera cell and shown in the finish label as selected/max.
     */
    public static void launchForPick(Activity context, int requestCode, int count)
    {
        Intent intent = new Intent(context, PhotoGridActivity.class);
        intent.putExtra("type", TYPE_SELECT);
        intent.putExtra("count", count);
        context.startActivityForResult(intent, requestCode);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results from the preview activity and any result other than RESULT_OK are ignored, so a
        // cancelled camera or crop leaves the picker open.
        if (resultCode == RESULT_OK && requestCode != REQUEST_VIEW_CODE)
        {
            if (requestCode == REQUEST_CUT_CODE)
            {
                // Assumes the crop result carries a non-null Intent with the cropped file's Uri.
                String  destPhotoPath =  Crop.getOutput(data).getPath();
                // A result is set only if the cropped file really exists; the activity finishes
                // either way, with no result set here when the file is missing.
                if (destPhotoPath != null)
                {
                    File photo = new File(destPhotoPath);
                    if (photo.exists() && photo.isFile())
                    {
                        Intent result = new Intent();
                        result.putExtra(RESULT_PHOTO, photo.getAbsolutePath());
                        setResult(RESULT_OK, result);
                    }
                    finish();
                }
            }
            else if (requestCode == REQUEST_TAKE_PHOTO)
            {
                // Returns the same File that callCamera handed to the camera, because
                // photoTakeFile is kept and restored in onCreate; clearing it afterwards makes the
                // next capture generate a new name.
                File takePhoto = getCameraPhotoTakeFile();
                photoTakeFile = null;
                if (takePhoto.exists() && takePhoto.isFile())
                {
                    // Broadcasts a media scan so the new picture can appear in later MediaStore
                    // queries for albums and the grid.
                    refreshMedia(takePhoto.getAbsolutePath());
                    final Photo photo = new Photo();
                    photo.setPath(takePhoto.getAbsolutePath());
                    // In select mode the captured photo is added and the result is returned at
                    // once, without going back to the grid; in cut mode it goes straight to
                    // cropping.
                    if (pickType == PhotoGridActivity.TYPE_SELECT)
                    {
                        checkedPhotoList.add(photo);
                        onFinishPick();
                    }
                    else
                    {
                        toPhotoCropActivity(photo);
                    }
                }
                else
                {
                    Toast.makeText(this, "图片缓存失败,请重新拍摄", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * qeruy loader callback for photo dirs.
     */
    LoaderManager.LoaderCallbacks<Cursor> photoDirCallback = new LoaderManager.LoaderCallbacks<Cursor>()
    {

        // Rows come sorted by album name, then newest modification first, so the row kept for each
        // bucket is that album's newest image and becomes its cover path.
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args)
        {
            // every photo is queried; onLoadFinished keeps the first row of each bucket
            return new CursorLoader(
                    getApplicationContext(),
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{
                            ImageColumns.BUCKET_ID,
                            ImageColumns.BUCKET_DISPLAY_NAME,
                            ImageColumns.DATA},
                    null,
                    null,
                    ImageColumns.BUCKET_DISPLAY_NAME + " ASC," + ImageColumns.DATE_MODIFIED + " DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data)
        {
            // Each delivery builds a fresh list; bucketIds remembers buckets already seen, and
            // add() returning false skips every later row of the same bucket.
            photoDirList = new ArrayList<PhotoDir>();
            Set<Integer> bucketIds = new HashSet<Integer>();
            if (data != null && !data.isClosed() && data.getCount() > 0)
            {
                // Rewinding to -1 lets moveToNext start at the first row even if the cursor was
                // moved before delivery.
                data.moveToPosition(-1);
                while (data.moveToNext())
                {
                    int bucketId = data.getInt(
                            data.getColumnIndex(ImageColumns.BUCKET_ID));
                    if (!bucketIds.add(bucketId))
                    {
                        continue;
                    }
                    String thumb = data.getString(
                            data.getColumnIndex(ImageColumns.DATA));

                    // firstPhotoPath is set once, from the first existing file in sort order, and
                    // is handed to PhotoDirAdapter; nothing here clears it between loads.
                    if (new File(thumb).exists() && firstPhotoPath == null)
                    {
                        firstPhotoPath = thumb;
                    }
                    // Takes the parent directory of the data path, e.g.
                    // "/sdcard/DCIM/Camera/a.jpg" gives "/sdcard/DCIM/Camera"; with no slash, or
                    // only a leading one, the whole path is used.
                    int idx = thumb.lastIndexOf('/');
                    final String photoDirPath = (idx > 0) ? thumb.substring(0, idx) : thumb;
                    File photoDirFile = new File(photoDirPath);
                    // The count comes from the filesystem rather than MediaStore: only names
                    // ending in .jpg, .jpeg, .png or .gif match, compared case-sensitively, so
                    // "IMG.JPG" is not counted, and an album whose count stays 0 is left out of
                    // the list.
                    int photoCount = 0;
                    //count photos in every photoDir
                    if (photoDirFile.exists() && photoDirFile.isDirectory() && photoDirFile.listFiles() != null)
                    {
                        File[] photos = photoDirFile.listFiles(new FilenameFilter()
                        {
                            @Override
                            public boolean accept(File file, String filename)
                            {
                                return filename.endsWith(".jpg") || filename.endsWith(".jpeg")
                                        || filename.endsWith(".png") || filename.endsWith(".gif");
                            }
                        });
                        for (File photo : photos)
                        {
                            if (photo.exists() && photo.isFile())
                            {
                                photoCount++;
                            }
                        }
                    }
                    if (photoCount > 0)
                    {
                        PhotoDir photoDir = new PhotoDir();
                        // The tag holds the bucket id as text; photoDirListener copies it into
                        // currentDirId, which photoListCallback puts into its selection.
                        photoDir.setTag(String.valueOf(bucketId));
                        photoDir.setDirName(data.getString(
                                data.getColumnIndex(ImageColumns.BUCKET_DISPLAY_NAME)));
                        photoDir.label = photoDirPath;
                        photoDir.setPath(thumb);
                        photoDir.setPhotoCount(photoCount);
                        photoDirList.add(photoDir);
                    }
                }
            }
            if (data != null)
            {
                data.close();
            }
            // Delivering album results also opens the album panel, since updatePhotoDirView calls
            // showPhotoDir.
            updatePhotoDirView();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader)
        {
        }
    };

    /**
     * query loader callback for photos.
     */
    LoaderManager.LoaderCallbacks<Cursor> photoListCallback = new LoaderManager.LoaderCallbacks<Cursor>()
    {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args)
        {
            // With currentDirId null every image is returned; otherwise the selection is built by
            // concatenation, e.g. bucket_id=12345, limiting rows to that album, newest first.
            return new CursorLoader(
                    getApplicationContext(),
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{ImageColumns.DATA},
                    (currentDirId == null) ? null : ImageColumns.BUCKET_ID + '=' + currentDirId,
                    null,
                    ImageColumns.DATE_MODIFIED + " DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data)
        {
            photoList = new ArrayList<Photo>();
            if (data != null && !data.isClosed() && data.getCount() > 0)
            {
                data.moveToPosition(-1);
                while (data.moveToNext())
                {
                    String path = data.getString(
                            data.getColumnIndex(ImageColumns.DATA));
                    // Rows whose path is null or whose file is no longer on disk are dropped, so
                    // the grid only lists files that exist now.
                    if (path == null || !new File(path).exists())
                    {
                        continue;
                    }
                    Photo photo = new Photo();
                    photo.setPath(path);
                    photoList.add(photo);
                }
            }
            if (data != null)
            {
                data.close();
            }
            // The first load creates the grid adapter; later loads swap the new list into it.
            updatePhotoGridView();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader)
        {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Restores the pending camera file after the activity is recreated, for example while the
        // camera app was in front, so onActivityResult finds the captured image.
        if (savedInstanceState != null && savedInstanceState.getString("photo_take_file") != null)
        {
            photoTakeFile = new File(savedInstanceState.getString("photo_take_file"));
        }
        // A launch without extras gives select mode with one photo allowed.
        pickType = getIntent().getIntExtra("type", TYPE_SELECT);
        maxCount = getIntent().getIntExtra("count", 1);
        setContentView(R.layout.activity_photo_grid);
        photoDirListView = (ListView) findViewById(R.id.photo_dir_list);
        photoGridView = (GridView) findViewById(R.id.photo_grid);
        photoDirButton = (TextView) findViewById(R.id.photo_dir_button);
        pickFinishButton = (TextView) findViewById(R.id.finish_button);
        previewButton = (TextView) findViewById(R.id.preview_button);
        photoGridView.setOnItemClickListener(photoItemListener);
        photoDirListView.setOnItemClickListener(photoDirListener);
        photoDirButton.setOnClickListener(this);
        findViewById(R.id.left_btn).setOnClickListener(this);
        // The finish and preview controls work only in select mode; in cut mode they stay hidden
        // and get no listener.
        if (pickType == TYPE_SELECT)
        {
            pickFinishButton.setOnClickListener(this);
            previewButton.setOnClickListener(this);
        }
        else
        {
            pickFinishButton.setVisibility(View.INVISIBLE);
            previewButton.setVisibility(View.INVISIBLE);
        }
        // The grid loads at once with currentDirId null, meaning all images; the album list loads
        // only when the album button is first pressed.
        loadPhotoList();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the path is saved; it is set while a capture is pending and cleared once its result
        // arrives.
        if (photoTakeFile != null)
        {
            outState.putString("photo_take_file", photoTakeFile.getAbsolutePath());
        }
    }

    /**
     * photo dir panel item click listener.
     */
    private AdapterView.OnItemClickListener photoDirListener = new AdapterView.OnItemClickListener()
    {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            PhotoDir photoDir = photoDirAdapter.getItem(position);
            // True only when the tapped tag differs from currentDirId, with two nulls treated as
            // equal; choosing the current album again just closes the panel without reloading.
            if ((currentDirId != null && !currentDirId.equals(photoDir.getTag()))
                    || (photoDir.getTag() != null && !photoDir.getTag().equals(currentDirId)))
            {
                currentDirId = photoDir.getTag();
                // currentDirId must be set before loadPhotoList, because the new loader's
                // onCreateLoader reads it to build the bucket filter.
                loadPhotoList();
                hidePhotoDirListView();
                photoDirButton.setText(photoDir.getDirName());
            }
            else
            {
                hidePhotoDirListView();
            }
        }
    };

    /**
     * photo grid item click listener.
     */
    private AdapterView.OnItemClickListener photoItemListener = new AdapterView.OnItemClickListener()
    {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Position 0 is treated as the camera cell, and the camera opens only while fewer than
            // maxCount photos are checked, e.g. with maxCount 3 and three checked photos the toast
            // appears instead.
            if (position == 0)
            {
                if (checkedPhotoList.size() < maxCount)
                {
                	callCamera();
                }
                else
                {
                    toastPickFull();
                }
            }
            else
            {
                Photo takeFile = photoGridAdapter.getItem(position);
                // In select mode a tap opens the preview with that photo first, followed by the
                // checked photos; in cut mode the photo goes straight to cropping.
                if (pickType == TYPE_SELECT)
                {
                    toPreviewActivity(takeFile);
                }
                else
                {
                    toPhotoCropActivity(takeFile);
                }
            }
        }
    };

    
	private void callCamera()
	{
		// The camera writes to the file from getCameraPhotoTakeFile; a leftover file with that
		// name is deleted first, and a missing parent directory is created.
		Intent photoCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File tempPhotoTakeFile = getCameraPhotoTakeFile();
		if (tempPhotoTakeFile.exists() && tempPhotoTakeFile.isFile())
		{
			tempPhotoTakeFile.delete();
		}
		else if (!tempPhotoTakeFile.getParentFile().exists())
		{
			tempPhotoTakeFile.getParentFile().mkdirs();
		}
		Uri pictureUri;
		if (Build.VERSION.SDK_INT >= 24) {
			pictureUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", tempPhotoTakeFile);
		} else {
			pictureUri = Uri.fromFile(tempPhotoTakeFile);
		}
		photoCapture.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
		// If no app handles the capture intent nothing happens and no message is shown, and
		// photoTakeFile keeps the name generated above.
		if (photoCapture.resolveActivity(getPackageManager()) != null)
		{
			startActivityForResult(photoCapture, REQUEST_TAKE_PHOTO);
		}
	}
    
    private File getCameraPhotoTakeFile()
    {
        // The name is generated once and reused until onActivityResult clears it, so callCamera
        // and the result handler agree on the file; it follows the yyyyMMddHHmmss.jpg pattern,
        // under DCIM/Camera when storage is mounted, otherwise directly in CACHE_DIR.
        if (photoTakeFile == null)
        {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                photoTakeFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera/" + format.format(new Date()) + ".jpg");
            else photoTakeFile = new File(CACHE_DIR + "/" + format.format(new Date()) + ".jpg");
        }
        return photoTakeFile;
    }


    /**
     * get temp cropped photoCorp File.
     *
     * @return
     */
    private File getPhotoCropFile()
    {
        // Crop outputs rotate through crop_photo_temp_1.jpg to crop_photo_temp_9.jpg in CACHE_DIR;
        // the index is static, so all instances in the process share it, e.g. index 9 yields the
        // _9 file and then resets to 1.
        File photoCrop = new File(CACHE_DIR, CROP_PHOTO_BASE_NAME + CROP_PHOTO_INDEX + ".jpg");
        if (!photoCrop.getParentFile().exists())
        {
            photoCrop.getParentFile().mkdirs();
        }
        CROP_PHOTO_INDEX++;
        if (CROP_PHOTO_INDEX > 9)
        {
            CROP_PHOTO_INDEX = 1;
        }
        return photoCrop;
    }

    public void updatePickedPhotoInfo()
    {
        if (pickType == TYPE_SELECT)
        {
            // Example: two checked photos with maxCount 3 give the finish label (2/3) and the
            // preview label followed by 2; with none checked, the preview label carries no number.
            pickFinishButton.setText(String.format("完成(%d/%d)",
                    checkedPhotoList.size(), maxCount));
            previewButton.setText("预览" +
                    ((checkedPhotoList.size() == 0) ? "" : checkedPhotoList.size()));
        }
    }

    /**
     * refresh media when a photo is taken.
     *
     * @param path
     */
    private void refreshMedia(String path)
    {
        File file = new File(path);
        // sendBroadcast returns without waiting for the scan, so the new file may not be in
        // MediaStore yet when this method returns.
        Intent mediScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediScanIntent.setData(contentUri);
        this.sendBroadcast(mediScanIntent);
    }

    public int getPickType()
    {
        return pickType;
    }

    /**
     * show select photo dir panel.
     */
    private void showPhotoDir()
    {
        photoDirListView.setVisibility(View.VISIBLE);
        photoDirListView.startAnimation(AnimationUtils.loadAnimation(this,
                R.anim.push_bottom_in));
    }

    /**
     * hide select photo dir panel.
     */
    private void hidePhotoDirListView()
    {
        photoDirListView.setVisibility(View.INVISIBLE);
        photoDirListView.startAnimation(AnimationUtils.loadAnimation(this,
                R.anim.push_bottom_out));
    }

    public void toastPickFull()
    {
        Toast.makeText(this, "最多选择" + maxCount + "张", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open album panel; only when the panel is hidden does the activity
        // handle back normally, finishing without setting a result here.
        if (photoDirListView.getVisibility() == View.VISIBLE)
        {
            hidePhotoDirListView();
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * when photo is pick or camera take,update the selected photo collection
     * data.
     */
    private void onFinishPick()
    {
        // Does nothing when no photo is checked; otherwise the whole checkedPhotoList is put as a
        // Serializable extra under RESULT_LIST and the activity finishes.
        if (checkedPhotoList.size() != 0)
        {
            Intent result = new Intent();
            result.putExtra(RESULT_LIST, checkedPhotoList);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    /**
     * find all dirs,aync.
     */
    private void loadPhotoDir()
    {
        // The album query runs only while photoDirList is null; once it is set, pressing the
        // button again just shows the existing panel.
        if (photoDirList == null)
        {
            getSupportLoaderManager().initLoader(0, null, photoDirCallback);
        }
        else
        {
            updatePhotoDirView();
        }
    }

    /**
     * Each loadPhotoList call takes a fresh id, so initLoader starts a new query instead of
     * handing back an earlier loader's results; id 0 stays with the album loader.
     */
    int id = 1;

    /**
     * load photo,aync.
     */
    private void loadPhotoList()
    {
        getSupportLoaderManager().initLoader(id++, null, photoListCallback);
    }

    /**
     * launch photo cut activity.
     *
     * @param photo
     */
    private void toPhotoCropActivity(Photo photo)
    {
        // The rotated crop target is deleted first so no earlier output under that name remains;
        // asSquare requests a 1:1 crop, and the result comes back in onActivityResult with
        // REQUEST_CUT_CODE.
        File cropFile = getPhotoCropFile();
        if (cropFile.isFile() && cropFile.exists())
            cropFile.delete();
        Crop.of(Uri.fromFile(new File(photo.getPath())), Uri.fromFile(cropFile)).asSquare().start(this, REQUEST_CUT_CODE);

    }

    /**
     * launch preview activity.
     *
     * @param photo
     */
    private void toPreviewActivity(Photo photo)
    {
        // The tapped photo, when given, goes first at index 0, the start index passed to the
        // preview; a null photo previews only the checked ones, and an empty list shows a toast
        // instead.
        ArrayList<String> images = new ArrayList<String>(1);
        if (photo != null)
        {
            images.add(photo.getPath());
        }

        for (Photo photo1 : checkedPhotoList)
        {
            images.add(photo1.getPath());
        }
        if (images.size() > 0)
        {
            PhotoPreviewActivity.startPreview(this, images, 0);
        }
        else
        {
            toastPickPhoto();
        }
    }

    private void toastPickPhoto()
    {
        Toast.makeText(this, "请选择照片", Toast.LENGTH_LONG).show();
    }

    /**
     * show photo dir list view.
     */
    private void updatePhotoDirView()
    {
        // The panel is made visible on every call, but the adapter is built only on the first,
        // from photoDirList and firstPhotoPath as they are at that moment.
        showPhotoDir();
        if (photoDirAdapter == null)
        {
            photoDirAdapter = new PhotoDirAdapter(this,
                    photoDirList, firstPhotoPath);
            photoDirListView.setAdapter(photoDirAdapter);
        }
    }

    /**
     * show photo grid view.
     */
    private void updatePhotoGridView()
    {
        if (photoGridAdapter == null)
        {
            // Besides the photos, the adapter receives checkedPhotoList itself and maxCount.
            photoGridAdapter = new PhotoGridAdapter(this,
                    photoList, checkedPhotoList, maxCount);
            photoGridView.setAdapter(photoGridAdapter);
        }
        else
        {
            photoGridAdapter.setItems(photoList);
        }
    }

    @Override
    public void onClick(View v)
    {
        // Views are told apart by id; the back button has no field, so it is matched by its
        // resource id.
        if (v.getId() == photoDirButton.getId())
        {
            if (photoDirListView.getVisibility() == View.VISIBLE)
            {
                hidePhotoDirListView();
            }
            else
            {
                loadPhotoDir();
            }
        }
        else if (v.getId() == pickFinishButton.getId())
        {
            // Finishing and previewing both require at least one checked photo; otherwise the same
            // prompt toast is shown.
            if (checkedPhotoList.size() > 0)
            {
                onFinishPick();
            }
            else
            {
                toastPickPhoto();
            }
        }
        else if (v.getId() == previewButton.getId())
        {
            if (checkedPhotoList.size() > 0)
            {
                toPreviewActivity(null);
            }
            else
            {
                toastPickPhoto();
            }
        }
        else if (v.getId() == R.id.left_btn)
        {
            onBackPressed();
        }
    }
}
