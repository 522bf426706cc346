package com.drarodex.lastestrecorder.free.model;

/**
 * Plain holder for one video row from the media store; the duration is kept as ready-to-show text
 * rather than as a number.
 */
public class VideoItem {

        private int id;
        private String title;
        private String album;
        private String artist;
        private String displayName;
        private String mimeType;
        private String path;
        private long size;
        private String duration;

        /**
         * Leaves every field null or zero.
         */
        public VideoItem() {
        }

        public VideoItem(int id, String title, String album, String artist, String displayName, String mimeType, String path, long size, String duration) {
            this.id = id;
            this.title = title;
            this.album = album;
            this.artist = artist;
            this.displayName = displayName;
            this.mimeType = mimeType;
            this.path = path;
            this.size = size;
            this.duration = duration;
        }

        public String getTitle() {
            return title;
        }

        public String getPath() {
            return path;
        }

        public String getDuration() {
            return duration;
        }

        /**
         * Identity depends only on mimeType and path, so two items with different ids, titles or
         * sizes but the same file and type compare equal; a null field matches only null.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            VideoItem video = (VideoItem) o;

            if (mimeType != null ? !mimeType.equals(video.mimeType) : video.mimeType != null)
                return false;
            return (path != null ? path.equals(video.path) : video.path == null);

        }

        /**
         * Uses the same two fields as equals so equal items hash alike; with mimeType null the
         * result is 31 * 0 + path.hashCode(), which is just the path's hash.
         */
        @Override
        public int hashCode() {
            int result = mimeType != null ? mimeType.hashCode() : 0;
            result = 31 * result + (path != null ? path.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            // Prints every field, including those equals ignores, under the label Video.
            return "Video{" +
                    "id=" + id +
                    ", title='" + title + '\'' +
                    ", album='" + album + '\'' +
                    ", artist='" + artist + '\'' +
                    ", displayName='" + displayName + '\'' +
                    ", mimeType='" + mimeType + '\'' +
                    ", path='" + path + '\'' +
                    ", size=" + size +
                    ", duration=" + duration +
                    '}';
        }
    }
