/*
 * Runs the main drawing view. Tool buttons arm one shape mode, and mouse press, drag and release
 * on the overlay canvas preview that shape. On release it becomes a draggable node in the editing
 * AnchorPane and is selected. Overlay coordinates are shifted by the scroll pane's viewport offset
 * so nodes land in content space. The picture dialog either places a chosen image as a node or
 * uploads it and turns the returned coordinates into grouped paths. Zoom, click selection and the
 * echo of node styles into the editor controls also live here, and initialize() must run before
 * anything else, since it wires the controls and publishes the static references.
 */
package com.jalderel.animation.views;

import util.AudioFiles;
import i18n.Messages;

import com.jalderel.animation.AnimationApplication;
import com.jalderel.animation.slide.SlideContainer;
import com.jalderel.animation.slide.Slide;
import com.jalderel.animation.views.primary.EditButton;
import com.jalderel.animation.views.primary.SlideSettingPopup;
import com.jalderel.animation.views.primary.ToolButton;
import com.gluonhq.charm.down.Platform;
import com.gluonhq.charm.down.Services;
import com.gluonhq.charm.down.plugins.PicturesService;
import com.gluonhq.charm.glisten.afterburner.GluonPresenter;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.control.Dialog;
import com.gluonhq.charm.glisten.control.ProgressBar;
import com.gluonhq.charm.glisten.control.Toast;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;
import com.gluonhq.connect.GluonObservableList;

import app.paint.ops.PaintOp;
import app.paint.ops.TransformOp;

import errors.DocumentUnavailableException;

import canvas.CanvasHandler;
import canvas.Draggable;

import draggable.AnchorLink;
import draggable.DraggableEllipse;
import draggable.DraggableImage;
import draggable.DraggableLine;
import draggable.DraggableRect;
import draggable.DraggableText;
import draggable.ShapeGroup;

import net.Coordinate;
import network.NetworkClient;

import api.ResponseCode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;

public class PrimaryPresenter extends GluonPresenter<AnimationApplication> {

    /**
     * Static handles assigned at the end of initialize(); they stay null until then and afterwards
     * point at the objects of the most recently initialised presenter.
     */
    public static SlideContainer SLIDE_CONTAINER;
    public static AnchorPane THE_CANVAS;
    public static PrimaryPresenter PRIMARY_PRESENTER;

    /**
     * Graphics context of the overlay canvas canvasGo, used only for live previews; each commit
     * clears it once the real node exists.
     */
    private GraphicsContext gcF;
    /**
     * Drawing-mode flags: each set...Shape handler turns exactly one on and the others off, and
     * every mouse release commits whichever one is on.
     */
    private boolean drawText = false;
    private boolean drawline = false;
    private boolean drawoval = false;
    private boolean drawrectangle = false;
    private boolean freedesign = false;

    /**
     * Press point, latest drag point and previous freehand sample, all in overlay (viewport)
     * coordinates, before any scroll offset is added.
     */
    double startX;
    double startY;
    double lastX;
    double lastY;
    double oldX;
    double oldY;
    /**
     * Freehand samples gathered during a pencil stroke; the list is cleared only when the pencil
     * tool is chosen.
     */
    private final List<Point2D> points = new ArrayList<>();

    @FXML
    private void onMousePressedListener(MouseEvent e){
        // The shape origin and the first freehand segment both start at the press point, so old
        // and start coordinates are set together.
        startX = e.getX();
        startY = e.getY();

        oldX = e.getX();
        oldY = e.getY();
        if (freedesign) {
            points.add(new Point2D(startX, startY));
        }
    }

    @FXML
    private void onMouseDraggedListener(MouseEvent e){

        // Each drag event only redraws the preview for the active mode; nothing is added to the
        // editing pane until the release.
        lastX = e.getX();
        lastY = e.getY();
        if (drawrectangle) {
            drawRectEffect();
        }
        if (drawoval) {
            drawOvalEffect();
        }
        if (drawline) {
            drawLineEffect();
        }
        if (freedesign) {
            freeDrawingEffect();
        }
    }

    @FXML
    private void onMouseReleaseListener(MouseEvent e) {
        // Commits the armed shape; text needs no drag, so a plain click creates it at the press
        // point.
        if (drawrectangle) {
            drawRect();
        }
        if (drawoval) {
            drawOval();
        }
        if (drawline) {
            drawLine();
        }
        if (freedesign) {
            freeDawing();
        }
        if (drawText) {
            drawText();
        }
        // Runs on every release, whatever was drawn, and sends the overlay back so the next press
        // reaches the nodes; each tool button therefore arms a single shape.
        switch2Draw(false);
    }

    @FXML
    private void onMouseExitedListener(MouseEvent event) {

    }

    /**
     * 创建文本
     */
    private void drawText() {
        // Creates a text node at the press point, moved into content coordinates, then clears the
        // preview, styles the node and selects it.
        DoubleProperty startX1 = new SimpleDoubleProperty(startX);
        DoubleProperty startY1 = new SimpleDoubleProperty(startY);

        // The viewport's min corner holds the negated scroll offset, so negating it converts
        // overlay points to content points; e.g. minX -200.7 truncates to hXPS 200, and a press at
        // x 50 puts the text at x 250.
        Bounds bounds = scrollPane.getViewportBounds();
        int hXPS = -1 * (int) bounds.getMinX();
        int hYPS = -1 * (int) bounds.getMinY();

        startX1.set(startX1.doubleValue() + hXPS);
        startY1.set(startY1.doubleValue() + hYPS);

        DraggableText text = new DraggableText(animationFrame, startX1, startY1);
        TheCanvas.getChildren().add(text);

        gcF.clearRect(0, 0, TheCanvas.getWidth(), TheCanvas.getHeight());
        // The fill/stroke radio picks which styling call the node gets; both use the picker colour
        // and the slider value.
        if (fillRB.isSelected()) {
            text.applyFill(colorPick.getValue(), sizeSlider.getValue());
        } else {
            text.applyStyle(colorPick.getValue(), sizeSlider.getValue());
        }

        /**finished draw process for current item and selected**/
        selectDraggableObject(null, null, text.getId(), false);
    }

    /**
     * 创建椭圆
     */
    private void drawOval() {
        // Turns the drag box into signed radii and a centre; e.g. press (10,20) and release
        // (110,80) give radii 50 and 30 and centre (60,50) before the offset. Dragging up or left
        // yields negative radii, passed on unchanged.
        double wh = lastX - startX;
        double hg = lastY - startY;

        double radiusX = wh / 2;
        double radiusY = hg / 2;

        // Same offset conversion as for text, applied here to the centre only.
        Bounds bounds = scrollPane.getViewportBounds();
        int hXPS = -1 * (int) bounds.getMinX();
        int hYPS = -1 * (int) bounds.getMinY();

        DraggableEllipse ellipse = new DraggableEllipse(animationFrame, hXPS + startX + radiusX, hYPS + startY + radiusY, radiusX, radiusY);
        TheCanvas.getChildren().add(ellipse);

        // Removes the rubber-band preview now that the ellipse exists as a node.
        gcF.clearRect(0, 0, TheCanvas.getWidth(), TheCanvas.getHeight());
        if (fillRB.isSelected()) {
            ellipse.applyFill(colorPick.getValue(), sizeSlider.getValue());
        } else {
            ellipse.applyStyle(colorPick.getValue(), sizeSlider.getValue());
        }

        /**finished draw process for current item and selected**/
        selectDraggableObject(null, null, ellipse.getId(), false);
    }

    /**
     * 创建矩形
     */
    private void drawRect() {
        // The press and release corners are kept as separate properties in drag order, with no
        // min/max reordering, each shifted by the scroll offset before the node is built.
        DoubleProperty startX1 = new SimpleDoubleProperty(startX);
        DoubleProperty startY1 = new SimpleDoubleProperty(startY);
        DoubleProperty endX1 = new SimpleDoubleProperty(lastX);
        DoubleProperty endY1 = new SimpleDoubleProperty(lastY);

        Bounds bounds = scrollPane.getViewportBounds();
        int hXPS = -1 * (int) bounds.getMinX();
        int hYPS = -1 * (int) bounds.getMinY();

        startX1.set(startX1.doubleValue() + hXPS);
        startY1.set(startY1.doubleValue() + hYPS);
        endX1.set(endX1.doubleValue() + hXPS);
        endY1.set(endY1.doubleValue() + hYPS);

        DraggableRect rect = new DraggableRect(animationFrame, startX1, startY1, endX1, endY1);
        TheCanvas.getChildren().add(rect);

        gcF.clearRect(0, 0, TheCanvas.getWidth(), TheCanvas.getHeight());
        // A filled rectangle is chosen from the radio button, otherwise an outlined one, both with
        // the current colour and width.
        if (fillRB.isSelected()) {
            rect.applyFill(colorPick.getValue(), sizeSlider.getValue());
        } else {
            rect.applyStyle(colorPick.getValue(), sizeSlider.getValue());
        }

        /**finished draw process for current item and selected**/
        selectDraggableObject(null, null, rect.getId(), false);
    }

    /**
     * 创建直线
     */
    private void drawLine() {
        // The line's endpoints are the raw press and release points moved into content
        // coordinates; lines only ever get stroke styling, whatever the fill radio says.
        DoubleProperty startX1 = new SimpleDoubleProperty(startX);
        DoubleProperty startY1 = new SimpleDoubleProperty(startY);
        DoubleProperty endX1 = new SimpleDoubleProperty(lastX);
        DoubleProperty endY1 = new SimpleDoubleProperty(lastY);

        Bounds bounds = scrollPane.getViewportBounds();
        int hXPS = -1 * (int) bounds.getMinX();
        int hYPS = -1 * (int) bounds.getMinY();

        startX1.set(startX1.doubleValue() + hXPS);
        startY1.set(startY1.doubleValue() + hYPS);
        endX1.set(endX1.doubleValue() + hXPS);
        endY1.set(endY1.doubleValue() + hYPS);

        DraggableLine line = new DraggableLine(animationFrame, startX1, startY1, endX1, endY1);
        TheCanvas.getChildren().add(line);

        gcF.clearRect(0, 0, TheCanvas.getWidth(), TheCanvas.getHeight());
        line.applyStyle(colorPick.getValue(), sizeSlider.getValue());

        /**finished draw process for current item and selected**/
        selectDraggableObject(null, null, line.getId(), false);
    }

    /**
     * 创建随意点线
     */
    private void freeDawing() {
        // Every sample is shifted into a new list, so the points field stays in overlay
        // coordinates. An exception before the clear leaves the preview on the overlay and adds no
        // node; it is only printed.
        try {
            Bounds bounds = scrollPane.getViewportBounds();
            int hXPS = -1 * (int) bounds.getMinX();
            int hYPS = -1 * (int) bounds.getMinY();

            List<Point2D> pointList = new ArrayList<>();
            for (Point2D point : points) {
                pointList.add(point.add(hXPS,hYPS));
            }

            // User-drawn strokes pass false here, while the traced paths built in manMadePic pass
            // true.
            AnchorLink freeDraw = new AnchorLink(animationFrame, pointList, false);
            TheCanvas.getChildren().add(freeDraw);

            gcF.clearRect(0, 0, TheCanvas.getWidth(), TheCanvas.getHeight());
            freeDraw.applyStyle(colorPick.getValue(), sizeSlider.getValue());

            /**finished draw process for current item and selected**/
            selectDraggableObject(null, null, freeDraw.getId(), false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 随意点线效果
     */
    private void freeDrawingEffect() {
        // Unlike the other previews this never clears the overlay, so each drag adds one segment
        // from the previous sample to the current point and the stroke builds up; the point is
        // also recorded for the committed path.
        gcF.setLineWidth(sizeSlider.getValue());
        gcF.setStroke(colorPick.getValue());
        gcF.strokeLine(oldX, oldY, lastX, lastY);

        oldX = lastX;
        oldY = lastY;
        points.add(new Point2D(lastX, lastY));
    }

    /**
     * 椭圆效果
     */
    private void drawOvalEffect() {
        // Previews with the press point as top-left and the signed drag size, in overlay
        // coordinates; clearing first leaves only the current outline or fill visible.
        double wh = lastX - startX;
        double hg = lastY - startY;

        gcF.setLineWidth(sizeSlider.getValue());
        if (fillRB.isSelected()) {
            gcF.clearRect(0, 0, canvasGo.getWidth(), canvasGo.getHeight());
            gcF.setFill(colorPick.getValue());
            gcF.fillOval(startX, startY, wh, hg);
        } else {
            gcF.clearRect(0, 0, canvasGo.getWidth(), canvasGo.getHeight());
            gcF.setStroke(colorPick.getValue());
            gcF.strokeOval(startX, startY, wh, hg);
        }
    }

    /**
     * 矩形效果
     */
    private void drawRectEffect() {
        // Same preview scheme as the ellipse: clear the overlay, then draw the box from the press
        // point with the signed drag width and height.
        double wh = lastX - startX;
        double hg = lastY - startY;

        gcF.setLineWidth(sizeSlider.getValue());
        if (fillRB.isSelected()) {
            gcF.clearRect(0, 0, canvasGo.getWidth(), canvasGo.getHeight());
            gcF.setFill(colorPick.getValue());
            gcF.fillRect(startX, startY, wh, hg);
        } else {
            gcF.clearRect(0, 0, canvasGo.getWidth(), canvasGo.getHeight());
            gcF.setStroke(colorPick.getValue());
            gcF.strokeRect(startX, startY, wh, hg);
        }
    }

    /**
     * 直线效果
     */
    private void drawLineEffect() {
        // The whole overlay is cleared on each drag so only the segment from the press point to
        // the pointer shows.
        gcF.setLineWidth(sizeSlider.getValue());
        gcF.setStroke(colorPick.getValue());
        gcF.clearRect(0, 0, canvasGo.getWidth(), canvasGo.getHeight());
        gcF.strokeLine(startX, startY, lastX, lastY);
    }

    @FXML
    private void setTextAsCurrentShape(ActionEvent e) {
        // Arms text mode and brings the overlay forward; the text node is placed on the next mouse
        // release.
        drawText = true;
        drawline = false;
        drawoval = false;
        drawrectangle = false;
        freedesign = false;

        switch2Draw(true);
    }

    @FXML
    private void setOvalAsCurrentShape(ActionEvent e) {
        // Arms ellipse mode; the drag previews and the release commits.
        drawText = false;
        drawline = false;
        drawoval = true;
        drawrectangle = false;
        freedesign = false;

        switch2Draw(true);
    }

    @FXML
    private void setLineAsCurrentShape(ActionEvent e) {
        // Arms line mode for a single press-drag-release.
        drawText = false;
        drawline = true;
        drawoval = false;
        drawrectangle = false;
        freedesign = false;

        switch2Draw(true);
    }

    @FXML
    private void setRectangleAsCurrentShape(ActionEvent e) {
        // Arms rectangle mode; the flag order does not matter since only one ends up true.
        drawText = false;
        drawline = false;
        drawoval = false;
        freedesign = false;
        drawrectangle = true;

        switch2Draw(true);
    }

    @FXML
    private void setFreeDesign(ActionEvent e) {
        // Arms pencil mode for the next stroke.
        drawText = false;
        drawline = false;
        drawoval = false;
        drawrectangle = false;
        freedesign = true;

        switch2Draw(true);

        // Resetting the samples here means a stroke starts empty each time the pencil button is
        // pressed, which happens once per stroke because release disarms the mode.
        points.clear();
    }

    @FXML
    private void setSelectPic(ActionEvent evnt) {

        // The dialog's result is a list of image URLs. Only the web and file buttons set it, so
        // closing any other way makes showAndWait return empty.
        Dialog<List<String>> dialog = new Dialog<>(true);
        // 内容
        StackPane root = new StackPane();

        // 进度指示条
        ProgressBar progress = new ProgressBar();
        // Loads a fixed image-search page that the user browses; its image sources are harvested
        // when the web button is pressed.
        WebView webView = new WebView();
        webView.getEngine().load(
                "https://image.baidu.com/");
        root.getChildren().addAll(webView, progress);
        dialog.setContent(root);

        // The progress bar follows the page load and is hidden once the load succeeds; on any
        // other final state it stays visible.
        progress.progressProperty().bind(
                webView.getEngine().getLoadWorker().progressProperty());
        webView.getEngine().getLoadWorker().stateProperty()
                .addListener(
                        (ov, oldState, newState) -> {
                            if (newState == Worker.State.SUCCEEDED) {
                                progress.setVisible(false);
                            }
                        });
        // 网页选择方式
        Button webChoose = new Button(resources.getString("dialog.imageselect.fromweb"));
        // Collects image sources from whatever page is currently shown in the web view.
        webChoose.setOnAction(event -> {
            try {
                List<String> imgsrcs = null;
                // On platforms other than desktop and Android, the engine's private pageContent
                // field is read by reflection and its HTML parsed for image sources.
                if (!Platform.isDesktop() && !Platform.isAndroid()) {
                    Field field = webView.getEngine().getClass().getDeclaredField("pageContent");
                    field.setAccessible(true);
                    String html = (String) field.get(webView.getEngine());
                    imgsrcs = AudioFiles.parseImageSources(html);
                } else {
                    // On desktop and Android, System.err is swapped for an in-memory stream while
                    // the DOM is read; if the engine has no document, whatever text reached that
                    // stream is parsed instead.
                    PrintStream old = System.err;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    PrintStream stream = new PrintStream(baos);
                    System.setErr(stream);
                    try {
                        //without a document, parse the captured error output instead
                        if (webView.getEngine().getDocument() == null) throw new DocumentUnavailableException();
                        imgsrcs = AudioFiles.extractImageSources(webView.getEngine().getDocument());
                    } catch (DocumentUnavailableException ex) {
                        System.err.flush();
                        imgsrcs = AudioFiles.parseImageSources(baos.toString());
                    } finally {
                        try {
                            baos.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Restoring System.err in finally keeps the redirection from outliving
                        // this handler, even when reading the document throws.
                        System.setErr(old);
                    }
                }
                // A non-empty list becomes the result and closes the dialog; an empty one shows a
                // not-found toast and keeps the dialog open to browse further.
                if (imgsrcs.size() > 0) {
                    dialog.setResult(imgsrcs);
                    dialog.hide();
                } else {
                    new Toast(resources.getString("dialog.imageselect.notfound")).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        Button close = new Button(resources.getString("dialog.close"));
        close.setOnAction(event -> dialog.hide());

        Button fileChoose = new Button(resources.getString("dialog.imageselect.fromlocal"));
        // On desktop a file chooser opens in the application root directory, limited to png, jpg
        // and gif. Cancelling returns with the dialog still open, and a chosen file becomes a
        // single file-URI result.
        fileChoose.setOnAction(event -> {
            if (Platform.isDesktop()) {
                FileChooser chooser = new FileChooser();
                chooser.setTitle(resources.getString("dialog.imageselect.title"));
                File defaultDirectory = new File(AnimationApplication.getRootDir().getAbsolutePath());
                chooser.setInitialDirectory(defaultDirectory);
                chooser.getExtensionFilters().addAll(
                        new FileChooser.ExtensionFilter("Image Files", "*.png", "*.jpg", "*.gif")
                );
                File selectedDirectory = chooser.showOpenDialog(null);
                if (selectedDirectory == null) return;
                dialog.setResult(Collections.singletonList(selectedDirectory.toURI().toString()));
                dialog.hide();
                return;
            }
            // On mobile the gallery of the pictures service is used; if the service, the picked
            // image or its file is absent, the Optional chain ends with nothing set.
            Services.get(PicturesService.class)
                    .ifPresent(service -> service.loadImageFromGallery()
                            .ifPresent(image -> service.getImageFile()
                                    .ifPresent(file -> {
                                        dialog.setResult(Collections.singletonList(file.toURI().toString()));
                                        dialog.hide();
                                    })
                            ));
        });
        dialog.getButtons().addAll(webChoose, fileChoose, close);

        // Blocks until the dialog hides; only a result set by one of the two choose buttons leads
        // on to drawPic.
        Optional<List<String>> rs = dialog.showAndWait();
        if (rs.isPresent()) {
            drawPic(rs.get());
        }
    }

    /**
     * 图片结果
     *
     * @param imageUrls 图片地址
     */
    private void drawPic(List<String> imageUrls) {

        // A null or empty list returns without showing anything.
        if (imageUrls == null || imageUrls.size() == 0)
            return;
        try {
            Dialog dialog = new Dialog();

            // Second dialog: lists the URLs with previews so one can be placed as-is or sent for
            // tracing.
            ListView<String> listView = new ListView();
            ObservableList<String> items = FXCollections.observableArrayList(imageUrls);
            listView.setItems(items);

            // Use a custom cell factory to render a preview of each image URL.
            listView.setCellFactory(param ->
                    new ListCell<String>() {

                        // One ImageView per cell instance, reused whenever the cell is recycled
                        // for another URL.
                        private ImageView cellImage = new ImageView();

                        @Override
                        public void updateItem(
                                String name, boolean empty) {
                            super.updateItem(name, empty);
                            if (empty) {
                                setText(null);
                                setGraphic(null);
                            } else {
                                // Previews load in the background at a height of 100, with the
                                // width following the aspect ratio.
                                cellImage.setImage(new Image(name, 0, 100, true, true, true));
                                setText("");
                                setGraphic(cellImage);
                            }
                        }
                    }
            );

            dialog.setContent(listView);

            Button orginButton = new Button(resources.getString("dialog.imageselect.orginButton"));
            // The selected URL is loaded in the background at a width of 300, and originPic runs
            // only when progress reaches 1.0, so its snapshot sees loaded pixels. Without a usable
            // selection only a hint toast is shown.
            orginButton.setOnAction(event -> {
                String selected = listView.getSelectionModel().getSelectedItem();
                if (selected != null && !selected.trim().equals("")) {

                    ImageView imageview = new ImageView();
                    Image image = new Image(selected, 300, 0, true, true, true);
                    image.progressProperty().addListener((ov, oldValue, newValue) -> {
                        if (newValue.doubleValue() == 1.0d) originPic(dialog, imageview);
                    });
                    imageview.setImage(image);

                } else {
                    new Toast("请先选择一张图片").show();
                }
            });

            Button drawButton = new Button(resources.getString("dialog.imageselect.drawButton"));
            // Same loading path as the previous button, but completion hands the view to
            // manMadePic, which uploads the image for tracing instead of placing it.
            drawButton.setOnAction(event -> {
                String selected = listView.getSelectionModel().getSelectedItem();

                if (selected != null && !selected.trim().equals("")) {

                    ImageView imageview = new ImageView();
                    Image image = new Image(selected, 300, 0, true, true, true);
                    imageview.setImage(image);

                    image.progressProperty().addListener((ov, oldValue, newValue) -> {
                        if (newValue.doubleValue() == 1.0d) manMadePic(dialog, imageview);
                    });

                } else {
                    new Toast("请先选择一张图片").show();
                }
            });

            Button cancelButton = new Button(resources.getString("dialog.register.cancelbutton"));
            cancelButton.setOnAction(event -> {
                dialog.hide();
            });

            dialog.getButtons().addAll(orginButton, drawButton, cancelButton);

            // Blocks until cancel or the finally block of originPic or manMadePic hides the
            // dialog.
            dialog.showAndWait();

        } catch (Exception e) {
            // Failures while building the dialog are only printed, and no image is added.
            e.printStackTrace();
        }
    }

    private WritableImage canvasImg(ImageView imageview) {
        // Snapshots the image view on a transparent background; the null target makes JavaFX
        // allocate an image sized to the node's bounds, so scale flips on the view appear in the
        // result.
        SnapshotParameters params = new SnapshotParameters();
        params.setFill(Color.TRANSPARENT);
        return imageview.snapshot(params, null);
    }

    /**
     * Only the three listed scale pairs advance the cycle; any other state, such as (-1,-1) or a
     * scale of 0.5, is left unchanged.
     */
    private void flipPic(ImageView imageview) {
        //cycle through horizontal flip, vertical flip and the original orientation
        if (imageview.getScaleX() == 1 && imageview.getScaleY() == 1) {
            imageview.setScaleX(-1);
            imageview.setScaleY(1);
        } else if (imageview.getScaleX() == -1 && imageview.getScaleY() == 1){
            imageview.setScaleX(1);
            imageview.setScaleY(-1);
        } else if (imageview.getScaleX() == 1 && imageview.getScaleY() == -1) {
            imageview.setScaleX(1);
            imageview.setScaleY(1);
        }
    }

    /**
     * 本身
     */
    private void originPic(Dialog dialog, ImageView imageview) {
        try {
            // The snapshot is written as a PNG named by the current millisecond time in the
            // application root directory, and the node refers to it only by that file name.
            WritableImage fliped = canvasImg(imageview);
            File file = new File(AnimationApplication.getRootDir(), System.currentTimeMillis() + ".png");
            AudioFiles.saveImage(fliped, file);
            // The image gets a 50x50 box whose top-left is the last press point plus the scroll
            // offset; e.g. press (30,40) with offset (200,0) gives corners (230,40) and (280,90).
            DoubleProperty startX1 = new SimpleDoubleProperty(startX);
            DoubleProperty startY1 = new SimpleDoubleProperty(startY);
            DoubleProperty endX1 = new SimpleDoubleProperty(startX+50);
            DoubleProperty endY1 = new SimpleDoubleProperty(startY+50);

            Bounds bounds = scrollPane.getViewportBounds();
            int hXPS = -1 * (int) bounds.getMinX();
            int hYPS = -1 * (int) bounds.getMinY();

            startX1.set(startX1.doubleValue() + hXPS);
            startY1.set(startY1.doubleValue() + hYPS);
            endX1.set(endX1.doubleValue() + hXPS);
            endY1.set(endY1.doubleValue() + hYPS);

            final DraggableImage imageNode = new DraggableImage(
                    animationFrame,
                    startX1,
                    startY1,
                    endX1,
                    endY1,
                    file.getName());
            TheCanvas.getChildren().add(imageNode);
            gcF.clearRect(0, 0, TheCanvas.getWidth(), TheCanvas.getHeight());

            /**finished draw process for current item and selected**/
            selectDraggableObject(null, null, imageNode.getId(), false);

            //upload the image to the server
            NetworkClient.init();
            // The upload starts after the node is already on the canvas, so a failed upload leaves
            // the local image in place; the callback only reports the outcome through toasts.
            NetworkClient.sendNamedImage(file.getName(), Slide.readStream(new FileInputStream(file)),
                response -> {
                    // Responses are checked in a fixed order: null, then FAIL with the server
                    // message, then NOTLOGIN, which also switches to the home view; anything else
                    // shows its data.
                    if (response == null) {
                        Toast toast = new Toast(resources.getString("response.fail.null"));
                        toast.show();
                        return;
                    }
                    if (response.getCode() == ResponseCode.FAIL) {
                        Toast toast = new Toast(response.getMessage());
                        toast.show();
                        return;
                    }
                    if (response.getCode() == ResponseCode.NOTLOGIN) {
                        MobileApplication.getInstance().switchView("home");
                        Toast toast = new Toast(resources.getString("response.fail.notlogin"));
                        toast.show();
                        return;
                    }

                    Toast toast = new Toast(response.getData());
                    toast.show();
                });

        } catch (Exception e) {
            Toast toast = new Toast(e.getMessage());
            toast.show();
        } finally {
            // Closes the picker dialog whether saving, placing or starting the upload succeeded;
            // the upload callback may arrive after this.
            dialog.hide();
        }
    }

    /**
     * 临摹
     */
    private void manMadePic(Dialog dialog, ImageView imageview) {
        try {
            // Saves the snapshot the same way as originPic but sends it without a name; nothing is
            // drawn until the callback returns coordinates.
            WritableImage fliped = canvasImg(imageview);
            File file = new File(AnimationApplication.getRootDir(), System.currentTimeMillis() + ".png");
            AudioFiles.saveImage(fliped, file);

            NetworkClient.init();
            NetworkClient.sendImage(Slide.readStream(new FileInputStream(file)),
                    response -> {
                        if (response == null) {
                            Toast toast = new Toast(resources.getString("response.fail.null"));
                            toast.show();
                            return;
                        }
                        if (response.getCode() == ResponseCode.FAIL) {
                            Toast toast = new Toast(response.getMessage());
                            toast.show();
                            return;
                        }
                        if (response.getCode() == ResponseCode.NOTLOGIN) {
                            MobileApplication.getInstance().switchView("home");
                            Toast toast = new Toast(resources.getString("response.fail.notlogin"));
                            toast.show();
                            return;
                        }
                        // The offset is read when the reply arrives, so scrolling between sending
                        // and replying changes where the trace lands.
                        Bounds bounds = scrollPane.getViewportBounds();
                        int hXPS = -1 * (int) bounds.getMinX();
                        int hYPS = -1 * (int) bounds.getMinY();

                        // Splits the flat coordinate list into paths: index 0, or any coordinate
                        // of type 0, starts a new path, and other types extend the current one.
                        // E.g. types [0,1,1,0,1] give paths of 3 and 2 points.
                        List<List<Point2D>> pathLists = new ArrayList<>();
                        List<Point2D> pathList = null;
                        GluonObservableList<Coordinate> allLines = response.getData();
                        for (int i=0; i<allLines.size(); i++) {
                            Coordinate coord = allLines.get(i);
                            if (i != 0 && coord.getType() != 0 && pathList!=null) {
                                pathList.add(new Point2D(hXPS + coord.getX(), hYPS + coord.getY()));
                            } else {
                                pathList = new ArrayList<>();
                                pathLists.add(pathList);
                                pathList.add(new Point2D(hXPS + coord.getX(), hYPS + coord.getY()));
                            }
                        }

                        List<Node> nodeList = new ArrayList<>();
                        for (List<Point2D> paths : pathLists) {
                            // Single-point paths are skipped; each kept path is added with the
                            // current colour and a fixed width of 1.
                            if (paths.size() < 2) continue;
                            AnchorLink freeDraw = new AnchorLink(animationFrame, paths, true);
                            TheCanvas.getChildren().add(freeDraw);
                            freeDraw.applyStyle(colorPick.getValue(), 1);
                            nodeList.add(freeDraw);
                        }
                        try {
                            // All traced paths are grouped into one ShapeGroup at the origin and
                            // registered as one COMPOSE operation; if grouping throws, the paths
                            // already added stay on the canvas ungrouped.
                            ShapeGroup compose = new ShapeGroup(animationFrame, nodeList, 0, 0);
                            TheCanvas.getChildren().add(compose);
                            animationFrame.registerObject(null, PaintOp.COMPOSE);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    });
        } catch (Exception e) {
            Toast toast = new Toast(e.getMessage());
            toast.show();
        } finally {
            dialog.hide();
        }
    }

    @FXML
    private void setDelete(ActionEvent e1){
        // Editable draggables are collected first and removed in a second pass, so the children
        // list is not changed while it is being iterated.
        List<Node> nodeList = new ArrayList<>();
        for (Node n: TheCanvas.getChildren()) {
            if (n instanceof Draggable && ((Draggable) n).isEditable()) {
                nodeList.add(n);
            }
        }
        for (Node n: nodeList) {
            // Groups are ungrouped instead of removed, so their members stay on the canvas.
            if (n instanceof ShapeGroup) {
                ((ShapeGroup)n).ungroup();
            } else {
                TheCanvas.getChildren().remove(n);
            }
        }
        //register the delete operation with the slide container
        animationFrame.registerObject(null, PaintOp.DELETE);
    }

    /**
     * Whichever of the overlay and the editing pane is in front receives the mouse events: the
     * overlay while drawing, the pane for selecting and dragging.
     */
    private void switch2Draw(boolean isDraw) {
        if (isDraw) {
            canvasGo.toFront();
            TheCanvas.toBack();
        } else {
            canvasGo.toBack();
            TheCanvas.toFront();
        }
    }

    /**
     * Injected from the FXML layout; all of them must be present before initialize() runs.
     */
    @FXML
    private View primary;
    @FXML
    private Canvas canvasGo;
    @FXML
    private AnchorPane TheCanvas;
    @FXML
    private Button textButton;
    @FXML
    private Button rectButton;
    @FXML
    private Button lineButton;
    @FXML
    private Button ovlButton;
    @FXML
    private Button pencButton;
    @FXML
    private Button deletButton;
    @FXML
    private Button picButton;
    /**
     * Slide container that also serves as the canvas handler: it records paint operations, holds
     * the zoom scale and owns the slides.
     */
    @FXML
    private SlideContainer animationFrame;
    @FXML
    private HBox slideContainer;
    @FXML
    private VBox toolVbox;
    @FXML
    private ComboBox<String> moveModel;
    @FXML
    private AnchorPane parentPane;
    @FXML
    private EditButton editButton;
    @FXML
    private ToolButton toolButton;
    @FXML
    private ScrollPane scrollPane;

    /**
     * Editor controls taken from editButton in initialize(); they are null before it runs.
     */
    private ColorPicker colorPick;
    private RadioButton strokeRB;
    private RadioButton fillRB;
    private Slider sizeSlider;

    /**
     * Dashed guide lines that alignDraw positions and shows while two points line up.
     */
    private Line alignH;
    private Line alignV;

    /**
     * Localised strings for labels, tooltips and toasts, loaded when the presenter is constructed.
     */
    ResourceBundle resources = Messages.getBundle();

    /**
     * Usable area is the view width by the view height minus 170, e.g. 800x600 gives 800x430. A
     * non-positive result aborts. If parentPane exceeds the area, a new AnchorPane holding the
     * scroll pane and overlay replaces it and the view regions are reassigned; either way both are
     * then sized to the area.
     */
    private void changeSize() {
        int width = (int) primary.getWidth();
        int height = (int) primary.getHeight() - 170;

        if (width <= 0 || height <= 0) return;

        if (parentPane != null && (parentPane.getWidth() > width || parentPane.getHeight() > height)) {
            //rebuild the parent pane at the new size
            primary.getChildren().remove(parentPane);
            primary.getChildren().remove(toolVbox);
            primary.getChildren().remove(animationFrame);

            parentPane = new AnchorPane();
            parentPane.getChildren().addAll(scrollPane, canvasGo);
            parentPane.setLayoutX(0);
            parentPane.setLayoutY(100);
            parentPane.setPrefWidth(width);
            parentPane.setPrefHeight(height);

            primary.setCenter(parentPane);
            primary.setTop(toolVbox);
            primary.setBottom(animationFrame);
        }

        canvasGo.setWidth(width);
        canvasGo.setHeight(height);
        scrollPane.setPrefWidth(width);
        scrollPane.setPrefHeight(height);
    }

    public void initialize() {

        // Configures the app bar each time the view becomes visible: the menu icon opens the
        // drawer and the video icon shows the slide-settings layer.
        primary.showingProperty().addListener(((ov, oldValue, newValue) -> {
            if (newValue) {
                AppBar appBar = MobileApplication.getInstance().getAppBar();
                appBar.setNavIcon(MaterialDesignIcon.MENU.button(e -> MobileApplication.getInstance().getDrawer().open()));
                appBar.setTitleText(resources.getString("appbar.text"));
                appBar.getActionItems().add(MaterialDesignIcon.VIDEO_LIBRARY.button(e -> {
                    getApp().showLayer("SlideSetting");
                }));
            }
        }));

        // Centres the scroll pane and hides its bars. The filter below consumes every scroll
        // event, so the viewport never scrolls; shift-scroll zooms instead.
        scrollPane.setVvalue(0.5);
        scrollPane.setHvalue(0.5);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setPannable(false);
        // Consume-only handlers on the pane; the scroll one is replaced by the zoom handler set
        // further down.
        TheCanvas.setOnScroll(event -> event.consume());
        TheCanvas.setOnMouseDragged(event -> event.consume());
        scrollPane.addEventFilter(ScrollEvent.ANY, event -> {
            // shift + scroll zooms the canvas
            if(event.isShiftDown()) {
                double zoomFactor = 1.05;
                double deltaY = event.getDeltaY();
                double deltaX = event.getDeltaX();
                // A negative delta on either axis shrinks by 5%; anything else, zero included,
                // grows by 5%.
                if (deltaY < 0 || deltaX < 0){
                    zoomFactor = 0.95;
                }
                zoom(zoomFactor, event.getSceneX(), event.getSceneY());
            }
            event.consume();
        });

        // Any size change of the pane or the view recomputes the layout.
        parentPane.widthProperty().addListener((ov, oldValue, newValue) -> {
            changeSize();
        });
        parentPane.heightProperty().addListener((ov, oldValue, newValue) -> {
            changeSize();
        });
        primary.widthProperty().addListener((ov, oldValue, newValue) -> {
            changeSize();
        });
        primary.heightProperty().addListener((ov, oldValue, newValue) -> {
            changeSize();
        });

        // gcF must be set before changeSize and before any preview is drawn.
        gcF = canvasGo.getGraphicsContext2D();
        changeSize();

        // Both buttons receive this presenter, and the colour picker, stroke and fill radios and
        // width slider are borrowed from editButton.
        toolButton.setPresenter(this);
        editButton.setPresenter(this);
        colorPick = editButton.getColorPicker();
        strokeRB = editButton.getStrokeRadio();
        fillRB = editButton.getFillRadio();
        sizeSlider = editButton.getStrokeWidthSlider();

        // Each tool button gets a 32x32 classpath icon and a localised tooltip.
        Image imageRect = new Image(getClass().getResourceAsStream("/img/Restangle.png"));
        ImageView icR = new ImageView(imageRect);
        icR.setFitWidth(32);
        icR.setFitHeight(32);
        rectButton.setGraphic(icR);
        rectButton.setTooltip(new Tooltip(resources.getString("button.rectButton.tooltip")));

        Image imageLinea = new Image(getClass().getResourceAsStream("/img/Line.png"));
        ImageView icLin = new ImageView(imageLinea);
        icLin.setFitWidth(32);
        icLin.setFitHeight(32);
        lineButton.setGraphic(icLin);
        lineButton.setTooltip(new Tooltip(resources.getString("button.lineButton.tooltip")));

        Image imageOvalo = new Image(getClass().getResourceAsStream("/img/Circle.png"));
        ImageView icOval = new ImageView(imageOvalo);
        icOval.setFitWidth(32);
        icOval.setFitHeight(32);
        ovlButton.setGraphic(icOval);
        ovlButton.setTooltip(new Tooltip(resources.getString("button.ovlButton.tooltip")));

        Image imageLapiz = new Image(getClass().getResourceAsStream("/img/Pencil-32.png"));
        ImageView icLapiz = new ImageView(imageLapiz);
        icLapiz.setFitWidth(32);
        icLapiz.setFitHeight(32);
        pencButton.setGraphic(icLapiz);
        pencButton.setTooltip(new Tooltip(resources.getString("button.pencButton.tooltip")));

        Image textLapiz = new Image(getClass().getResourceAsStream("/img/Edit_text.png"));
        ImageView ttLapiz = new ImageView(textLapiz);
        ttLapiz.setFitWidth(32);
        ttLapiz.setFitHeight(32);
        textButton.setGraphic(ttLapiz);
        textButton.setTooltip(new Tooltip(resources.getString("button.textButton.tooltip")));

        Image deleteLapiz = new Image(getClass().getResourceAsStream("/img/Erase.png"));
        ImageView dltLapiz = new ImageView(deleteLapiz);
        dltLapiz.setFitWidth(32);
        dltLapiz.setFitHeight(32);
        deletButton.setGraphic(dltLapiz);
        deletButton.setTooltip(new Tooltip(resources.getString("button.deleteButton.tooltip")));

        Image picLapiz = new Image(getClass().getResourceAsStream("/img/Picture.png"));
        ImageView picvLapiz = new ImageView(picLapiz);
        picvLapiz.setFitWidth(32);
        picvLapiz.setFitHeight(32);
        picButton.setGraphic(picvLapiz);
        picButton.setTooltip(new Tooltip(resources.getString("button.picButton.tooltip")));

        // New shapes start blue until another colour is picked or a selection echoes its own.
        colorPick.setValue(Color.BLUE);

        //single select event
        TheCanvas.setOnMouseClicked(event -> {
            // A secondary-button double click resets zoom; a click with any other button hit-tests
            // for selection.
            if( event.getButton().equals(MouseButton.SECONDARY) ){
                if(event.getClickCount() == 2){
                    //restore back ratio
                    resetZoom();
                    event.consume();
                }
            } else {
                // Multi-select is active when shift is held or the tool button's multi-select mode
                // is on.
                boolean isSelectMultiple = false;
                if (event.isShiftDown()) {
                    isSelectMultiple = true;
                }
                if (toolButton.isMultiSelect()) {
                    isSelectMultiple = true;
                }
                // The click point is converted to screen coordinates, which is the form
                // handleMouse receives.
                Point2D p = new Point2D(event.getX(), event.getY());
                Point2D localCoords = TheCanvas.localToScreen(p);
                selectDraggableObject(event, localCoords, null, isSelectMultiple);
                event.consume();
            }
        });
        //pinch zoom
        TheCanvas.setOnZoom(event -> {
            // Pinch gestures apply their factor directly, centred on the gesture point.
            double zoomFactor = event.getZoomFactor();
            zoom(zoomFactor, event.getSceneX(), event.getSceneY());
        });
        TheCanvas.setOnScroll(event -> {
            // shift + scroll zooms the canvas
            if(event.isShiftDown()) {
                double zoomFactor = 1.05;
                double deltaY = event.getDeltaY();
                double deltaX = event.getDeltaX();
                if (deltaY < 0 || deltaX < 0){
                    zoomFactor = 0.95;
                }
                zoom(zoomFactor, event.getSceneX(), event.getSceneY());
            }
        });

        /**
         * get ready for animation
         */
        animationFrame.bindCanvas(this.TheCanvas, this.scrollPane);
        // The container is bound to the pane and scroll pane, then given its slide box, then its
        // first slide is appended.
        animationFrame.setSlideBox(slideContainer);
        animationFrame.appendSlide();

        // Published only after the first slide exists, so static users see a ready container.
        SLIDE_CONTAINER = animationFrame;
        THE_CANVAS = TheCanvas;
        PRIMARY_PRESENTER = this;

        // The combo items are localised strings, and onMoveModelChanged and echoBackWhenSelectDG
        // map them to TransformOp by string equality, so these must be loaded before either method
        // runs.
        moveText = resources.getString("button.moveModel.text");
        rotateClockwiseText = resources.getString("button.rotateModel.clockwise");
        rotateAntiClockwiseText = resources.getString("button.rotateModel.anticlockwise");
        sheerText = resources.getString("button.sheerModel.text");
        flipUpDownText = resources.getString("button.flipModel.updown.text");
        flipLeftRightText = resources.getString("button.flipModel.leftright.text");

        moveModel.setItems(FXCollections.observableList(
                Arrays.asList(moveText, rotateClockwiseText, rotateAntiClockwiseText, sheerText, flipUpDownText, flipLeftRightText))
        );
        moveModel.setValue(moveText);

        // Two dashed 2px guide lines added to the pane as plain children, not draggables, so
        // selection passes over them.
        alignH = new Line();
        alignH.setStroke(Color.rgb(233, 200, 191));
        alignH.setStrokeWidth(2);
        alignH.getStrokeDashArray().addAll(4d,3d);
        alignV = new Line();
        alignV.setStroke(Color.rgb(233, 200, 191));
        alignV.setStrokeWidth(2);
        alignV.getStrokeDashArray().addAll(4d,3d);
        TheCanvas.getChildren().addAll(alignH, alignV);

        // Each time the layer is created, a new popup is attached to this presenter.
        getApp().addLayerFactory("SlideSetting", () -> {
            final SlideSettingPopup pv = new SlideSettingPopup();
            pv.attach(this);
            return pv.getPopup();
        });
    }

    private void resetZoom(){
        // Undoes pan and zoom on the pane, the slide container and every draggable's stroke scale.
        TheCanvas.setTranslateX(0);
        TheCanvas.setTranslateY(0);
        TheCanvas.setScaleX( 1 );
        TheCanvas.setScaleY( 1 );
        animationFrame.setScale(1, 1);
        for (Node n: TheCanvas.getChildren()) {
            if (n instanceof Draggable) {
                ((Draggable) n).setScale(1);
            }
        }
    }

    /**
     * Scene bounds of the pane recorded on the first zoom and reused as the clip size afterwards.
     */
    Bounds TheCanvasbounds = null;
    private void zoom(double zoomFactor, double sceneX, double sceneY){
        // f equals zoomFactor minus 1. Scaling happens about the pane's centre, so shifting by -f
        // times the pointer's offset from the centre keeps the point under the pointer still; e.g.
        // factor 1.05 with the pointer 100 px right of centre moves translateX by -5.
        double oldScale = TheCanvas.getScaleX();
        double scale = oldScale * zoomFactor;
        double f = (scale / oldScale)-1;

        Bounds bounds = TheCanvas.localToScene(TheCanvas.getBoundsInLocal());
        if (TheCanvasbounds == null) {
            TheCanvasbounds = new BoundingBox(
                    bounds.getMinX(),
                    bounds.getMinY(),
                    bounds.getWidth(),
                    bounds.getHeight()
            );
        }
        double dx = (sceneX - (bounds.getWidth()/2 + bounds.getMinX()));
        double dy = (sceneY - (bounds.getHeight()/2 + bounds.getMinY()));
        TheCanvas.setTranslateX(TheCanvas.getTranslateX() - f*dx);
        TheCanvas.setTranslateY(TheCanvas.getTranslateY() - f*dy);
        TheCanvas.setScaleX( TheCanvas.getScaleX() * zoomFactor );
        TheCanvas.setScaleY( TheCanvas.getScaleY() * zoomFactor );

        /** Refresh stroke size when scale **/
        for (Node n: TheCanvas.getChildren()) {
            // Draggables get the inverse of the new scale, e.g. 0.5 at scale 2, so their strokes
            // keep their on-screen width.
            if (n instanceof Draggable) {
                ((Draggable) n).setScale(1/scale);
            }
        }

        // Clips the parent pane to the first recorded size so the enlarged pane does not paint
        // outside it.
        if (TheCanvasbounds != null) {
            parentPane.setClip(new Rectangle(
                    0,
                    0,
                    TheCanvasbounds.getWidth(),
                    TheCanvasbounds.getHeight()
            ));
        }
        // The slide container gets the new scale.
        animationFrame.setScale(TheCanvas.getScaleX(), TheCanvas.getScaleY());
    }

    //selected draggable object list
    List<Draggable> latestSeleted = new ArrayList<>();
    //last selected draggable object
    Draggable lastOneSelected = null;

    /**
     * Called with screen coordinates for clicks, or with just an id after a shape is committed. It
     * picks one winner among matching nodes, moves it to the front of the selection history and
     * echoes its style into the controls.
     */
    private void selectDraggableObject(MouseEvent event, Point2D localCoords, String id, boolean isSelectMultiple) {

        List<Draggable> selectedList = new ArrayList<>();
        List<Draggable> unSelectedList = new ArrayList<>();
        for (Node n: TheCanvas.getChildren()) {
            if (n instanceof Draggable) {
                Draggable dragObj = (Draggable) n;
                // handleMouse is evaluated before isVisible, so it runs even for hidden nodes;
                // with no coordinates, only a label equal to the id matches.
                if (localCoords!=null && dragObj.handleMouse(event, localCoords) && n.isVisible()) {
                    selectedList.add(dragObj);
                } else if (id!=null && dragObj.getLabel().equals(id)) {
                    selectedList.add(dragObj);
                } else {
                    unSelectedList.add(dragObj);
                }
            }
        }

        //select next one on top
        Draggable lastOneSelectedTemp = null;
        // History is most-recent-first, so among hits already in it the last match, the least
        // recently selected one, wins here.
        for (Draggable latest : latestSeleted) {
            for (Draggable selected : selectedList) {
                if (latest.equals(selected)) lastOneSelectedTemp = selected;
            }
        }

        //empty selection or press next one
        for (Draggable selected : selectedList) {
            // A hit not yet in the history overrides, the last such in child order, i.e. the
            // topmost. With A under B, clicks then give B, A, B, A.
            if (!latestSeleted.contains(selected))
                lastOneSelectedTemp = selected;
        }

        // The winner is highlighted, moved to the history front and echoed into the controls.
        if (lastOneSelectedTemp != null) {
            lastOneSelected = lastOneSelectedTemp;
            lastOneSelectedTemp.setHighlighted(true);
            latestSeleted.remove(lastOneSelectedTemp);
            latestSeleted.add(0, lastOneSelectedTemp);
            echoBackWhenSelectDG(lastOneSelectedTemp);
        }

        // In single-select mode with at least one hit, everything except the winner loses its
        // highlight; a miss, or multi-select, leaves existing highlights alone.
        if (!isSelectMultiple && selectedList.size() > 0) {
            for (Draggable item : unSelectedList) {
                item.setHighlighted(false);
            }
            for (Draggable item : selectedList) {
                if (item != lastOneSelectedTemp) item.setHighlighted(false);
            }
        }
    }

    /**
     * Last winner of selectDraggableObject; null until something has been selected.
     */
    public Draggable getLastOneSelected() {
        return lastOneSelected;
    }

    /**
     * Localised combo labels loaded in initialize(), one per TransformOp value that the combo
     * offers.
     */
    private String moveText  ;
    private String rotateClockwiseText ;
    private String rotateAntiClockwiseText;
    private String sheerText ;
    private String flipUpDownText ;
    private String flipLeftRightText ;

    /**
     * Copies the node's colour, stroke/fill choice, width and transform mode into the editor
     * controls; a mode outside the listed cases leaves the combo unchanged.
     */
    private void echoBackWhenSelectDG(Draggable lastOne) {
        colorPick.setValue(lastOne.getColor());
        if (lastOne.isStroked()) {
            strokeRB.setSelected(true);
            fillRB.setSelected(false);
        } else {
            strokeRB.setSelected(false);
            fillRB.setSelected(true);
        }
        sizeSlider.setValue(lastOne.getStrokeWidth());
        TransformOp movemod = lastOne.getMode();
        switch (movemod) {
            case MOVE:
                moveModel.setValue(moveText);
                break;
            case ROTATE_COCKWISE:
                moveModel.setValue(rotateClockwiseText);
                break;
            case ROTATE_UNCOCKWISE:
                moveModel.setValue(rotateAntiClockwiseText);
                break;
            case SHEER:
                moveModel.setValue(sheerText);
                break;
            case FLIP_UPDOWN:
                moveModel.setValue(flipUpDownText);
                break;
            case FLIP_LEFTRIGHT:
                moveModel.setValue(flipLeftRightText);
                break;
        }
    }

    /**
     * An unmatched combo value keeps MOVE and shows no toast; the chosen mode is applied to every
     * draggable in the pane, not only to selected ones.
     */
    public void onMoveModelChanged(ActionEvent actionEvent) {
        TransformOp move = TransformOp.MOVE;
        if (moveModel.getValue().equals(moveText)) {
            move = TransformOp.MOVE;
            Toast toast = new Toast(resources.getString("button.moveModel.tip"));
            toast.show();
        }
        else if (moveModel.getValue().equals(rotateClockwiseText)) {
            move = TransformOp.ROTATE_COCKWISE;
            Toast toast = new Toast(resources.getString("button.rotateModel.tip"));
            toast.show();
        }
        else if (moveModel.getValue().equals(rotateAntiClockwiseText)) {
            move = TransformOp.ROTATE_UNCOCKWISE;
            Toast toast = new Toast(resources.getString("button.rotateModel.tip"));
            toast.show();
        }
        else if (moveModel.getValue().equals(sheerText)) {
            move = TransformOp.SHEER;
            Toast toast = new Toast(resources.getString("button.sheerModel.tip"));
            toast.show();
        }
        else if (moveModel.getValue().equals(flipUpDownText)) {
            move = TransformOp.FLIP_UPDOWN;
            Toast toast = new Toast(resources.getString("button.flipModel.updown.tip"));
            toast.show();
        }
        else if (moveModel.getValue().equals(flipLeftRightText)) {
            move = TransformOp.FLIP_LEFTRIGHT;
            Toast toast = new Toast(resources.getString("button.flipModel.leftright.tip"));
            toast.show();
        }
        // Mode is pushed to each draggable child; guide lines are skipped since they are not
        // draggables.
        for (Node n: TheCanvas.getChildren()) {
            if (n instanceof Draggable) {
                ((Draggable)n).setMode(move);
            }
        }
    }

    /**
     * When start and end x are within 1 px, alignH is drawn as a vertical guide spanning the
     * pane's preferred height with 20 px margins, oriented by the y order; e.g. a height of 600
     * gives 20 to 580. alignV does the same horizontally for matching y.
     */
    public void alignDraw(double startX, double startY, double endX, double endY) {
        if (aligned(startX, endX)){
            double tStartY, tEndY;
            if (startY < endY) {
                tStartY = 20;
                tEndY = TheCanvas.getPrefHeight() - 20;
            } else {
                tStartY = TheCanvas.getPrefHeight() - 20;
                tEndY = 20;
            }
            // Only the x of the converted point is used; it maps the scene x into the guide's
            // parent coordinates, while y stays at the fixed margin.
            Point2D startL = alignH.sceneToLocal(startX, tStartY);
            Point2D start = alignH.localToParent(startL);
            alignH.setStartX(start.getX());
            alignH.setStartY(tStartY);
            Point2D endL = alignH.sceneToLocal(endX, tEndY);
            Point2D end = alignH.localToParent(endL);
            alignH.setEndX(end.getX());
            alignH.setEndY(tEndY);
            alignH.setVisible(true);
            alignH.toFront();
        } else {
            alignH.setVisible(false);
        }

        if (aligned(startY, endY)){
            double tStartX, tEndX;
            if (startX < endX) {
                tStartX = 20;
                tEndX = TheCanvas.getPrefWidth() - 20;
            } else {
                tStartX = TheCanvas.getPrefWidth() - 20;
                tEndX = 20;
            }
            // Mirror of the branch above: only the y of the converted point is used, and x takes
            // the margin values.
            Point2D startL = alignV.sceneToLocal(tStartX, startY);
            Point2D start = alignV.localToParent(startL);
            alignV.setStartX(tStartX);
            alignV.setStartY(start.getY());
            Point2D endL = alignV.sceneToLocal(tEndX, endY);
            Point2D end = alignV.localToParent(endL);
            alignV.setEndX(tEndX);
            alignV.setEndY(end.getY());
            alignV.setVisible(true);
            alignV.toFront();
        } else {
            alignV.setVisible(false);
        }
    }

    /**
     * Hides both guides, e.g. once a drag ends.
     */
    public void hideAlign() {
        alignH.setVisible(false);
        alignV.setVisible(false);
    }

    protected boolean aligned(double source, double target) {
        // Strictly under 1 px apart: 10 and 10.9 align, 10 and 11 do not.
        if (Math.abs(source - target) < 1) {
            return true;
        } else {
            return false;
        }
    }

    public boolean getStickOption() {
        // Reads the anchor-bind checkbox of the tool button.
        return toolButton.getAnchorBindCheckBox().isSelected();
    }

    public AnchorPane getTheCanvas() {
        return TheCanvas;
    }

    public CanvasHandler getSlideHandler() {
        // The slide container is exposed through its CanvasHandler interface.
        return animationFrame;
    }

    public ScrollPane getScrollPane() {
        return scrollPane;
    }

    public MobileApplication getPPApp() {
        return getApp();
    }

    public boolean isRecordPath() {
        return toolButton.isRecordPath();
    }

    public boolean isRecordRotate() {
        return toolButton.isRecordRotate();
    }

    public void changeBackGround(Color c1) {
        // Each 0–1 channel times 255 is truncated to two hex digits, e.g. red 1, green 0.5, blue 0
        // give #ff7f00; opacity is dropped.
        String webFormat = String.format( "#%02x%02x%02x",
                (int) ( 255 * c1.getRed() ),
                (int) ( 255 * c1.getGreen() ),
                (int) ( 255 * c1.getBlue() ) );

        TheCanvas.setStyle("-fx-background-color: " + webFormat + ";");
    }

    public void copy() {
        // Copy and paste are handled by editButton.
        editButton.copy();
    }

    public void paste() {
        editButton.paste();
    }
}
