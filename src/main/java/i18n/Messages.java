/*
 * Gives the program's interface texts, loaded from the i18n/messages resource bundle for the
 * default locale.
 */
package i18n;

import java.util.ResourceBundle;

/** 界面文字资源：i18n/messages.properties */
public final class Messages {

    private static final String BUNDLE_NAME = "i18n/messages";

    private Messages() {
    }

    /**
     * @return the program's message bundle
     */
    public static ResourceBundle getBundle() {
        return ResourceBundle.getBundle(BUNDLE_NAME);
    }
}
