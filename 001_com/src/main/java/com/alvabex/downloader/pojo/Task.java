/*
 * Holds a download's source url and save path, set once through Builder and read through the
 * getters; toString shows both for logs.
 */
package com.alvabex.downloader.pojo;

/**
 * One file to download: the source url and the path the file is saved to.
 */
public class Task {

    private final String url;
    private final String savePath;

    private Task(Builder builder) {
        this.url = builder.url;
        this.savePath = builder.savePath;
    }

    public String getUrl() {
        return url;
    }

    public String getSavePath() {
        return savePath;
    }

    @Override
    public String toString() {
        return "Task{url='" + url + "', savePath='" + savePath + "'}";
    }

    public static class Builder {
        private String url;
        private String savePath;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder savePath(String savePath) {
            this.savePath = savePath;
            return this;
        }

        /**
         * build makes no checks, so a field never set stays null in the Task, and one Builder can
         * build several Tasks from the values it holds at the time.
         */
        public Task build() {
            return new Task(this);
        }
    }
}
