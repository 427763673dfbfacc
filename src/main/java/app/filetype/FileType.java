/*
 * Categories that FileCache.fileTypeOf assigns by extension; INVALID covers any other name.
 */
package app.filetype;

public enum FileType {
    CAS, MSX, ZIP, INVALID
}
