// Stands in for the image picker plugin's media selection options.
package picker

class MediaSelectionOptions(val limit: Long?)
