// Stand-in for BeastLib's me.meltalia.beastlib.api.yaml.YamlFileOptions: what to load, from where, and how.
package me.meltalia.beastlib.api.yaml;

public record YamlFileOptions(String path, String resourcePath, boolean autoUpdate, boolean createFileIfMissing,
                              boolean requireDefaultResource) {

    public static Builder builder(String path) {
        return new Builder(path);
    }

    public static final class Builder {
        private final String path;
        private String resourcePath;
        private boolean autoUpdate;
        private boolean createFileIfMissing;
        private boolean requireDefaultResource;

        private Builder(String path) {
            this.path = path;
        }

        public Builder setResourcePath(String resourcePath) {
            this.resourcePath = resourcePath;
            return this;
        }

        public Builder setAutoUpdate(boolean autoUpdate) {
            this.autoUpdate = autoUpdate;
            return this;
        }

        public Builder setCreateFileIfMissing(boolean createFileIfMissing) {
            this.createFileIfMissing = createFileIfMissing;
            return this;
        }

        public Builder setRequireDefaultResource(boolean requireDefaultResource) {
            this.requireDefaultResource = requireDefaultResource;
            return this;
        }

        public YamlFileOptions build() {
            return new YamlFileOptions(path, resourcePath, autoUpdate, createFileIfMissing, requireDefaultResource);
        }
    }
}
