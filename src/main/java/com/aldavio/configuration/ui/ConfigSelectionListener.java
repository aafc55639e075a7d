package com.aldavio.configuration.ui;

/**
 * A ConfigSelectionListener is implemented by any object that wishes to be
 * notified when the user selects a configuration or set of configurations.
 */

public interface ConfigSelectionListener {
    /**
     * Responds to the user selecting a config or set of configs.
     *
     * @param event the ConfigSelectionEvent.
     */
    public void configSelected(ConfigSelectionEvent event);
}
