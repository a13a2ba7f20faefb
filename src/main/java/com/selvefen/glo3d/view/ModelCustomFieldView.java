package com.selvefen.glo3d.view;

/**
 * Holds the listener of the custom field dialogs.
 */
public final class ModelCustomFieldView {

    /**
     * Called with the title and value entered for a custom field.
     */
    public interface CustomFieldAddListener {
        void onCustomFieldAdd(String title, String value);
    }

    private ModelCustomFieldView() {
    }
}
