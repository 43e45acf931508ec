/*
 * The screen starts with PhotosAlbumFragment, and a folder click swaps in PhotosAlbumGridFragment
 * on the back stack, with the title set to the album name. A picture click starts
 * PhotosFilterActivity with the picture's absolute path. The back stack holds at most the one grid
 * entry. onBackPressed resets the title before popping, and with an empty stack it closes the
 * screen.
 */
package cn.com.norvivel.buzz.photos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import cn.com.norvivel.buzz.AppManager;
import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.entity.AlbumInfo;
import cn.com.norvivel.buzz.entity.PhotoInfo;
import cn.com.norvivel.buzz.entity.PhotoList;
import cn.com.norvivel.buzz.fragment.create.PhotosAlbumFragment;

/**
 * The album screen of the beautify flow, where PhotosAllActivity goes back to: the albums, then
 * the pictures of one; a picture goes on to PhotosFilterActivity. Back from the pictures shows the
 * albums again, back from the albums closes the screen.
 */
public class PhotosAlbumFragmentActivity extends FragmentActivity implements
        PhotosAlbumFragment.OnPhotosFolderClickListener, PhotosAlbumGridFragment.OnPhotoClickListener {

    private TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photos_album_activity);
        // Registered with AppManager on creation and handed back to it in onDestroy.
        AppManager.getAppManager().addActivity(this);
        titleText = (TextView) findViewById(R.id.title_text);
        findViewById(R.id.photo_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title-bar back button goes through onBackPressed so the title reset also
                // applies to it.
                onBackPressed();
            }
        });
        // The album list is added without a back stack entry, so back from it finishes the
        // activity.
        getSupportFragmentManager().beginTransaction().add(R.id.fragmentLayout, new PhotosAlbumFragment()).commit();
    }

    @Override
    public void onPhotosFolderClick(AlbumInfo album) {
        titleText.setText(album.getName_album());
        PhotosAlbumGridFragment grid = new PhotosAlbumGridFragment();
        PhotoList photos = new PhotoList();
        photos.setList(album.getList());
        Bundle args = new Bundle();
        // The key "list" must match what PhotosAlbumGridFragment reads; the list is wrapped in
        // PhotoList to travel as a Serializable.
        args.putSerializable("list", photos);
        grid.setArguments(args);
        // Replacing with addToBackStack lets one back press pop the grid and bring the album list
        // back.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentLayout, grid).addToBackStack(null).commit();
    }

    @Override
    public void onPhotoClickListener(PhotoInfo photo) {
        Intent intent = new Intent(this, PhotosFilterActivity.class);
        intent.putExtra(PhotosFilterActivity.EXTRA_INPUT_IMAGE_PATH, photo.getPath_absolute());
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Checked before the pop: a non-empty stack means the grid is showing, so the title
        // returns to the album heading.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            titleText.setText(R.string.photo_album_title);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        AppManager.getAppManager().finishActivity(this);
        super.onDestroy();
    }
}
