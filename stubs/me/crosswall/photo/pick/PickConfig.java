// Replacement for the maker's modified photo picker (not served); small working version
package me.crosswall.photo.pick;

public class PickConfig {
    public static final int MODE_SINGLE_PICK = 1;
    public static final int MODE_MULTIP_PICK = 2;
}
