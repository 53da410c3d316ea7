/*
 * Defines the message types exchanged by the image picker. Each nested class is a separate type,
 * so a receiver tells the messages apart by class. Each class carries at most one final payload
 * reference: an album list, an image or an album. The classes with no payload signal only by their
 * type.
 */
package com.elvotia.app.imagepicker.util;

import com.elvotia.app.imagepicker.model.AlbumEntry;
import com.elvotia.app.imagepicker.model.ImageEntry;

import java.util.ArrayList;

public final class Events {

    /**
     * The private constructor stops instances being made, because the class only groups the nested
     * message types.
     */
    private Events() {}

    public static final class OnAlbumsLoadedEvent {
        /**
         * The reference is final but the ArrayList is not copied, so the sender and every receiver
         * share one mutable list.
         */
        public final ArrayList<AlbumEntry> albumList;

        public OnAlbumsLoadedEvent(ArrayList<AlbumEntry> albumList) {
            this.albumList = albumList;
        }
    }

    public static final class OnPickImageEvent {
        public final ImageEntry imageEntry;

        public OnPickImageEvent(ImageEntry imageEntry) {
            this.imageEntry = imageEntry;
        }
    }

    public static final class OnUnpickImageEvent {
        public final ImageEntry imageEntry;

        public OnUnpickImageEvent(ImageEntry imageEntry) {
            this.imageEntry = imageEntry;
        }
    }

    public static final class OnClickAlbumEvent {
        public final AlbumEntry albumEntry;

        public OnClickAlbumEvent(AlbumEntry albumEntry) {
            this.albumEntry = albumEntry;
        }
    }

    public static final class OnChangingDisplayedImageEvent {
        public final ImageEntry currentImage;

        public OnChangingDisplayedImageEvent(ImageEntry currentImage) {
            this.currentImage = currentImage;
        }
    }

    /**
     * These no-argument messages carry no data; creating and delivering the object is the whole
     * signal.
     */
    public static final class OnUpdateImagesThumbnailEvent {
        public OnUpdateImagesThumbnailEvent() {}
    }

    public static final class OnShowingToolbarEvent {
        public OnShowingToolbarEvent() {}
    }

    public static final class OnHidingToolbarEvent {
        public OnHidingToolbarEvent() {}
    }

    public static final class OnReloadAlbumsEvent {
        public OnReloadAlbumsEvent() {
        }
    }
}
