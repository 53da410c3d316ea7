/*
 * One screen with two modes, switched by currentAlbum: the grid shows either album cells (cover,
 * name and count) or one album's images with check boxes. MediaStore is queried once, in onCreate.
 * After that, each tap changes currentAlbum or pickedList, notifies the adapter and calls
 * updatePresentState, which retitles the bar and rebuilds the menu so Done appears only while
 * something is picked. pickedList is kept when switching albums, so picks from several albums come
 * back together.
 */
package com.elvotia.app.imagepicker.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.R;
import com.elvotia.app.imagepicker.model.AlbumEntry;
import com.elvotia.app.imagepicker.model.ImageEntry;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The app's own gallery picker: the device's images from MediaStore grouped by album, in the order
 * PSSettings.defaultImagePickerSortBy names. Images picked in any album are returned with RESULT_OK
 * as "imageEntryList" (ArrayList of ImageEntry, in the order picked); back from the album list
 * returns RESULT_CANCELED.
 */
public class PickerActivity extends AppCompatActivity {

    /**
     * Filled only by loadAlbums in onCreate and not changed afterwards, so album-mode positions
     * stay valid.
     */
    private final ArrayList<AlbumEntry> albumList = new ArrayList<>();
    /**
     * Holds the same ImageEntry objects as the albums. ImageEntry does not override equals, so
     * remove and contains match by identity; this works because each entry is created once per
     * load.
     */
    private final ArrayList<ImageEntry> pickedList = new ArrayList<>();
    /** The album whose images are shown; null shows the album list. */
    private AlbumEntry currentAlbum;
    private PickerAdapter adapter;
    private int cellSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picker);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        int columns = getResources().getInteger(R.integer.num_columns_albums);
        // Cells are square and fill the screen width: with 3 columns on a 1080-pixel-wide display,
        // each cell is 360 px; integer division drops any remainder.
        cellSize = getResources().getDisplayMetrics().widthPixels / columns;
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, columns));
        recyclerView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.grid_spacing)));
        adapter = new PickerAdapter();
        recyclerView.setAdapter(adapter);

        loadAlbums();
        updatePresentState();
    }

    private static String sortOrder(PSGlobal.PSImagePickerSortBy sortBy) {
        // Any value gives newest-modified-first, since the default branch shares the only case.
        switch (sortBy) {
            case kPSImagePickerSortByDateModifiedDESC:
            default:
                return MediaStore.Images.Media.DATE_MODIFIED + " DESC";
        }
    }

    /** Albums come in the order of their first image in the sorted query. */
    private void loadAlbums() {
        // The column indexes read below follow this array: 0 is the id, 1 the file path, 2 the
        // bucket id and 3 the bucket name.
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        };
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                sortOrder(PSSettings.sharedInstance().defaultImagePickerSortBy));
        // A null cursor leaves albumList empty, and the screen then shows an empty grid.
        if (cursor == null) {
            return;
        }
        LinkedHashMap<Long, AlbumEntry> albums = new LinkedHashMap<>();
        while (cursor.moveToNext()) {
            long bucketId = cursor.getLong(2);
            AlbumEntry album = albums.get(bucketId);
            // An album is made only when a row of its bucket arrives, and that row's image is
            // added straight after, so every album holds at least one image; onBindViewHolder
            // relies on this for the cover.
            if (album == null) {
                album = new AlbumEntry(bucketId, cursor.getString(3));
                albums.put(bucketId, album);
            }
            album.imageList.add(new ImageEntry(cursor.getLong(0), cursor.getString(1)));
        }
        cursor.close();
        albumList.addAll(albums.values());
    }

    private void updatePresentState() {
        String title;
        // The pick count wins over the album name, which wins over the picker title; two picks
        // show "2 " plus the SELECTED string even inside an album.
        if (!pickedList.isEmpty()) {
            title = pickedList.size() + " " + getString(R.string.SELECTED);
        } else if (currentAlbum != null) {
            title = currentAlbum.name;
        } else {
            title = getString(R.string.PICKER_TITLE);
        }
        getSupportActionBar().setTitle(title);
        // Makes the menu be built again, so onCreateOptionsMenu re-evaluates whether Done is
        // visible.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        menu.findItem(R.id.action_done).setVisible(!pickedList.isEmpty());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            Intent data = new Intent();
            // pickedList is in tap order; unpicking removes an entry, and picking it again appends
            // it at the end.
            data.putParcelableArrayListExtra("imageEntryList", pickedList);
            setResult(RESULT_OK, data);
            finish();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // The up arrow acts as back, so it leaves an album before it leaves the screen.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Back from an album shows the albums again; back from the albums cancels. */
    @Override
    public void onBackPressed() {
        if (currentAlbum != null) {
            currentAlbum = null;
            adapter.notifyDataSetChanged();
            updatePresentState();
        } else {
            // Leaving an album keeps the picks, but backing out of the album list cancels and
            // drops them.
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    /**
     * position is an album index in album mode and an image index in image mode. A tap on an album
     * only switches the mode; a tap on an image toggles its pick.
     */
    private void onItemClick(int position) {
        if (currentAlbum == null) {
            currentAlbum = albumList.get(position);
            adapter.notifyDataSetChanged();
        } else {
            ImageEntry image = currentAlbum.imageList.get(position);
            // remove returns false when the image was not picked, so this one call both unpicks
            // and decides whether to pick.
            if (!pickedList.remove(image)) {
                pickedList.add(image);
            }
            // Only this cell is rebound, to refresh its check box; the title is changed by
            // updatePresentState below.
            adapter.notifyItemChanged(position);
        }
        updatePresentState();
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView image;
        final TextView label;
        final CheckBox check;

        ViewHolder(View v) {
            super(v);
            image = (SimpleDraweeView) v.findViewById(R.id.image);
            label = (TextView) v.findViewById(R.id.label);
            check = (CheckBox) v.findViewById(R.id.check);
        }
    }

    private class PickerAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.picker_item, parent, false));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    // getAdapterPosition is NO_POSITION while the data has changed but layout has
                    // not yet run, for example right after notifyDataSetChanged; such a tap is
                    // ignored.
                    if (position != RecyclerView.NO_POSITION) {
                        onItemClick(position);
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Each cell's height is forced to cellSize, so rows are as tall as columns are wide.
            holder.itemView.getLayoutParams().height = cellSize;
            ImageEntry image;
            if (currentAlbum == null) {
                AlbumEntry album = albumList.get(position);
                // The album's first image in query order is its cover; this index always exists,
                // because albums are created together with an image.
                image = album.imageList.get(0);
                holder.label.setText(album.name + " (" + album.imageList.size() + ")");
                holder.label.setVisibility(View.VISIBLE);
                holder.check.setVisibility(View.GONE);
            } else {
                image = currentAlbum.imageList.get(position);
                holder.label.setVisibility(View.GONE);
                holder.check.setVisibility(View.VISIBLE);
                holder.check.setChecked(pickedList.contains(image));
            }
            // Decoded at cell size, not at the photo's full size
            holder.image.setController(Fresco.newDraweeControllerBuilder()
                    .setOldController(holder.image.getController())
                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(new File(image.path)))
                            .setResizeOptions(new ResizeOptions(cellSize, cellSize)).build())
                    .build());
        }

        @Override
        public int getItemCount() {
            // The count follows the mode, so each mode switch must be followed by
            // notifyDataSetChanged.
            List<?> items = (currentAlbum == null) ? albumList : currentAlbum.imageList;
            return items.size();
        }
    }
}
