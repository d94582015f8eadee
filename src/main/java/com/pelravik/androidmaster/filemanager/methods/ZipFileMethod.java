package com.pelravik.androidmaster.filemanager.methods;

/**
 * One entry of a zip archive: path is the raw entry name (folders end in "/"), name its last
 * segment.
 */
public class ZipFileMethod extends FileItemMethod {
}
