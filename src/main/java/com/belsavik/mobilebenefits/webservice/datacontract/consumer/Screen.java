package com.belsavik.mobilebenefits.webservice.datacontract.consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen as the benefits server defines it: its content name, title, input fields, actions and
 * the file slots it takes uploads in.
 */
public class Screen {
    public final String content;
    public final String title;
    public final String message;
    public final List<Field> fields = new ArrayList<>();
    public final List<Action> actions = new ArrayList<>();
    public final List<FileSlot> uploadSlots = new ArrayList<>();

    public static class Field {
        public String name;
        public String label;
        public String value;
        public boolean required;
        public String validationError;
    }

    public static class Action {
        public String kind;
        public String title;
        public String uri;
    }

    /**
     * localPath is the file the user attached on this device, null until then.
     */
    public static class FileSlot {
        public String name;
        public String label;
        public String localPath;
    }

    public Screen(JSONObject json) {
        content = text(json, "content");
        title = text(json, "title");
        message = text(json, "message");
        JSONArray items = json.optJSONArray("fields");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            Field field = new Field();
            field.name = text(item, "name");
            field.label = text(item, "label");
            field.value = text(item, "value");
            field.required = item.optBoolean("required");
            fields.add(field);
        }
        items = json.optJSONArray("actions");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            Action action = new Action();
            action.kind = text(item, "kind");
            action.title = text(item, "title");
            action.uri = text(item, "uri");
            actions.add(action);
        }
        items = json.optJSONArray("uploadSlots");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            FileSlot slot = new FileSlot();
            slot.name = text(item, "name");
            slot.label = text(item, "label");
            uploadSlots.add(slot);
        }
    }

    // Null for a missing or JSON null value.
    static String text(JSONObject json, String key) {
        return json.isNull(key) ? null : json.getString(key);
    }

    /**
     * The field values as the JSON object that a submit posts.
     */
    public String getScreenAsForm() {
        JSONObject form = new JSONObject();
        for (Field field : fields) {
            form.put(field.name, field.value == null ? "" : field.value);
        }
        return form.toString();
    }

    /**
     * The fields' validation errors, a line each, or null when there are none.
     */
    public String getInputValidationErrorMessage() {
        StringBuilder message = new StringBuilder();
        for (Field field : fields) {
            if (field.validationError != null) {
                message.append(message.length() > 0 ? "\n" : "").append(field.validationError);
            }
        }
        return message.length() > 0 ? message.toString() : null;
    }
}
