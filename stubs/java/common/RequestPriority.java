// Stand-in for the priority enum of the upload library VideoUploadFragment calls, which no
// registry here serves.
package common;

public enum RequestPriority {
    HIGH
}
