package com.belsavik.mobilebenefits.webservice.datacontract.helper;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads a Screen's actions, file slots and field errors.
 */
public class ResourceHelper {

    // Null when the screen has no submit action.
    public static Screen.Action getFirstSubmitAction(Screen screen) {
        for (Screen.Action action : screen.actions) {
            if ("submit".equals(action.kind)) {
                return action;
            }
        }
        return null;
    }

    // The upload slots that hold a file attached on this device.
    public static List<Screen.FileSlot> getUploadReceiptsListLocalReceiptFileSlots(Screen screen) {
        List<Screen.FileSlot> slots = new ArrayList<>();
        for (Screen.FileSlot slot : screen.uploadSlots) {
            if (slot.localPath != null) {
                slots.add(slot);
            }
        }
        return slots;
    }

    // Claims filed and monitored transactions that passed their challenge count towards rating.
    public static boolean getShouldIndicateSuccessfulTransactionForRateTheApp(String content) {
        return content != null && (content.startsWith("FileClaim") || content.equals("RsaSecurityChallengeOptionsTransactionMonitoring"));
    }

    // Each field gets its reason, and a field without one loses an earlier error.
    public static void setValidationFailureReasons(Screen screen, Map<String, String> reasons) {
        for (Screen.Field field : screen.fields) {
            field.validationError = reasons.get(field.name);
        }
    }
}
