// Stand-in for Charm Down's pictures plugin interface: only what this project calls (phones only; no desktop implementation).
package com.gluonhq.charm.down.plugins;

import java.io.File;
import java.util.Optional;

import javafx.scene.image.Image;

public interface PicturesService {

    Optional<Image> loadImageFromGallery();

    /** @return the file of the image last loaded */
    Optional<File> getImageFile();
}
