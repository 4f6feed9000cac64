package com.jalderel.animation;

import i18n.Messages;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.mvc.View;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * The program: one "create" view (primary.fxml, PrimaryPresenter) and the navigation drawer.
 */
public class AnimationApplication extends MobileApplication {

    /**
     * @return the folder of the .ffxml, voice, picture and capture files:
     *         the system property animation.root, else ${user.home}/animation; created if missing
     */
    public static File getRootDir() {
        final File dir = new File(System.getProperty("animation.root",
                System.getProperty("user.home") + File.separator + "animation"));
        dir.mkdirs();
        return dir;
    }

    @Override
    public void init() {
        addViewFactory("create", () -> {
            try {
                return FXMLLoader.<View>load(AnimationApplication.class.getResource("views/primary.fxml"),
                        Messages.getBundle());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    @Override
    public void postInit(Scene scene) {
        DrawerManager.buildDrawer(this);
        ((Stage) scene.getWindow()).setTitle(Messages.getBundle().getString("drawer.head.title"));
    }

    public static void main(String[] args) {
        launch(args);
    }
}
