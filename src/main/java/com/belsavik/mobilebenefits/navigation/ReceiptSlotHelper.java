/*
 * Turns a screen's file slots into File objects for their local paths, in slot order; an empty
 * slot list gives an empty list.
 */
package com.belsavik.mobilebenefits.navigation;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReceiptSlotHelper {

    // The attached files of the slots, in slot order.
    public static List<File> toReceiptFiles(List<Screen.FileSlot> slots) {
        List<File> files = new ArrayList<>();
        for (Screen.FileSlot slot : slots) {
            files.add(new File(slot.localPath));
        }
        return files;
    }
}
