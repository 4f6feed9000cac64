/*
 * Shows one slide of a canvas editor as a clickable thumbnail and keeps that slide's saved state
 * in a SlideDto. Each refresh snapshots the part of the canvas visible in the scroll pane, then
 * records the canvas's draggable shapes as DTOs, pushing the previous list onto an undo stack.
 * select writes the saved scroll position and shapes back into the canvas. The autoRefresh flag
 * keeps refreshes from snapshotting or recording while that restore or playback runs. The slide
 * also downloads or uploads its voice file through NetworkClient, and it encodes a thumbnail to
 * bytes.
 */
package com.jalderel.animation.slide;

import com.jalderel.animation.AnimationApplication;
import com.jalderel.animation.ImageEncoder;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.SlideDto;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.Toast;

import common.DurationHandler;
import i18n.Messages;
import canvas.CanvasHandler;
import draggable.DraggableShape;
import network.NetworkClient;
import api.ResponseCode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Stack;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.util.Duration;

/**
 * 幻灯片组件，当处于编辑模式的时候显示可以拖动的对象，显示在左边的缩略图栏;
 * 处于演播模式的时候显示在右边的图片框里
 */
public final class Slide extends AnchorPane {

    /**
     * Holds the recorded shape DTOs, scroll values, duration, sub-animation count and voice file
     * name; undo and redo swap whole children lists in and out of it.
     */
    private final SlideDto slideDto = new SlideDto();

    private final CanvasHandler handler;
    private final ScrollPane scrollPane;
    private final AnchorPane canvas;

    /**
     * Starts as the bundled placeholder image and is replaced by a scaled canvas snapshot on each
     * refresh that autoRefresh allows.
     */
    private ImageView thumbnail;

    /**
     * When false, refreshThumbnail returns at once. select clears it only around restoreShapes,
     * while animateTo and restoreView leave it false until activate or deactivate sets it back.
     */
    private boolean autoRefresh = true;

    /**
     * Set only while undo runs select, so the saveState reached from there records the restored
     * shapes without pushing an undo entry or clearing the redo stack.
     */
    private boolean undoing = false;

    /**
     * Same role as undoing, but for redo.
     */
    private boolean redoing = false;

    /**
     * Each entry is the full list of shape DTOs as it was before a recorded change; the top entry
     * is the newest.
     */
    private final Stack<List<DraggableObjectDto>> undoStack;

    private final Stack<List<DraggableObjectDto>> redoStack;

    private final ResourceBundle resources = Messages.getBundle();

    /**
     * 构造方法
     * @param handler 用于处理slide的各种行为
     * @param TheCanvas 幻灯片的容器
     */
    public Slide(final CanvasHandler handler,
                 final AnchorPane TheCanvas, final ScrollPane scrollPane) {

        undoStack = new Stack<>();

        redoStack = new Stack<>();

        this.handler = handler;
        this.canvas = TheCanvas;
        this.scrollPane = scrollPane;

        for(Node node : TheCanvas.getChildren()){
            //让页面初始化的时候不播放动画
            if(node instanceof DraggableShape){
                ((DraggableShape)node).reset();
            }
        }

        Image imageLapiz = new Image(getClass().getResourceAsStream("/img/slide.png"));
        thumbnail = new ImageView(imageLapiz);

        // Puts the placeholder into this pane and attaches the click handler to it.
        showThumbnail();
    }

    /**
     * 刷新组件;
     */
    public final void refresh(){
            refreshThumbnail();
    }

    /**
     * 刷新缩略图并保存当前的拖动对象状态
     */
    private void refreshThumbnail(){
        if(!autoRefresh) {
            return;
        }

        // The snapshot is taken before saveState, so the thumbnail shows the same canvas content
        // that gets recorded.
        thumbnail = takeSnapshot();
        showThumbnail();

        //保存动画状态
        saveState();

    }

    /**
     * 保存最新的canvas状态;
     */
    private void saveState() {
        // Only DraggableShape children are recorded; any other nodes on the canvas are left out of
        // the saved state.
        List<DraggableObjectDto> children = new ArrayList<>();

        for(Node node : canvas.getChildren()){
            if(node instanceof DraggableShape){
                DraggableObjectDto dto = ((DraggableShape)node).toDto();
                children.add(dto);
            }
        }

        //保存数据到指定的缓冲栈当中
        if(!undoing && !redoing) {
            // Saves the state before this change so undo can return to it; a null list becomes an
            // empty one. Trace: the first refresh pushes [] and records A; an edit pushes A and
            // records B; undo then pushes B onto redo and restores A.
            if (slideDto.getChildren() != null) {
                undoStack.push(slideDto.getChildren());
            } else {
                undoStack.push(new ArrayList<>());
            }
            // A new change drops the redo history, because those states no longer follow from the
            // current one.
            redoStack.clear();
        }

        // Runs during undo and redo as well, so slideDto holds a fresh capture of what
        // restoreShapes actually built.
        slideDto.setChildren(children);
    }

    /**
     * 撤销上一步;
     * 也就是从undoStack里面取出一个版本进行显示
     */
    public final void undo() {
        if(undoStack.size() >0) {
            // Must be set before select, because select reaches saveState through
            // refreshThumbnail.
            undoing = true;
            //先把当前状态放到redoStack里面
            redoStack.push(slideDto.getChildren());
            //从回退栈里面取一个版本进行展现
            List<DraggableObjectDto> children = undoStack.pop();
            slideDto.setChildren(children);
            select(true,true);
            undoing=false;
        }
    }

    /**
     * 重做一步操作;
     * 也就是从redoStack里面取出一个版本进行显示
     */
    public final void redo() {
        if(redoStack.size() >0) {
            // Set before select for the same reason as in undo.
            redoing = true;
            //先把当前状态放到undoStack里面
            undoStack.push(slideDto.getChildren());
            List<DraggableObjectDto> children = redoStack.pop();
            //从重做栈里面取一个版本进行展现
            slideDto.setChildren(children);
            select(true,true);
            redoing = false;
        }
    }

    /**
     * 显示幻灯片缩略图的内容;
     */
    private void showThumbnail() {
        // Clearing first keeps exactly one thumbnail in the pane; the handler is attached again
        // because each refresh creates a new ImageView.
        getChildren().clear();
        getChildren().add(thumbnail);

        //鼠标事件
        thumbnail.setOnMouseClicked(event -> {
            // A single right click returns without consuming the event; only a right double-click
            // adds a slide.
            if(event.getButton().equals(MouseButton.SECONDARY)) {
                if(event.getClickCount() != 2){
                    return;
                }

                //右键的2次点击被管理为添加一页幻灯片
                handler.addSlide();
            } else if(event.getButton().equals(MouseButton.PRIMARY)) {
                //不管是单击还是双击,被管理为切换幻灯片
                handler.selectSlide(this, true);
                // Any left click selects this slide; a double-click also starts playback.
                if(event.getClickCount() == 2){
                    //双击幻灯片的时候需要进入演播模式播放
                    handler.play(true, false, false);
                }
            } else {//其他情况不管
                return;
            }
            // Reached only for handled clicks, so clicks with other buttons pass on unconsumed.
            event.consume();
        });
    }

    private ImageView takeSnapshot() {
        Bounds layoutBounds = canvas.getLayoutBounds();
        // If the canvas has no width or height yet, the placeholder is returned instead of a
        // snapshot.
        if(layoutBounds.getWidth() == 0 || layoutBounds.getHeight() == 0) {
            Image imageLapiz = new Image(getClass().getResourceAsStream("/img/slide.png"));
            return new ImageView(imageLapiz);
        }

        SnapshotParameters spa = new SnapshotParameters();
        // Only the region currently visible in the scroll pane is captured.
        BoundingBox bb = computeVisibleBounds();
        spa.setViewport(new Rectangle2D(bb.getMinX(), bb.getMinY(), bb.getWidth(), bb.getHeight()));
        Image image = canvas.snapshot(spa, null);
        ImageView iv  = new ImageView(image);
        // The thumbnail is shown at 10% of the viewport size; for example, an 800x600 viewport
        // gives an 80x60 image.
        iv.setFitWidth(bb.getWidth() * 0.1);
        iv.setFitHeight(bb.getHeight() * 0.1);
        return iv;
    }

    /**
     * 选中一页幻灯片的时候，显示其边框并且显示其所包含的动画元素;
     * @param select      设置为true的话：设置幻灯片的边框
     *                            否则就取消幻灯片的边框
     * @param animate     选中时是否重新加载幻灯片里面的内容
     */
    public final void select(final boolean select, final boolean animate) {

        if(select){

            // The scroll position is restored before the shapes, so the snapshot taken afterwards
            // covers the saved view.
            scrollPane.setVvalue(slideDto.getVvalue());
            scrollPane.setHvalue(slideDto.getHvalue());
            setStyle("-fx-border-color: green; -fx-border-width: 1px 1px 1px 0px");
            if(animate && slideDto.getChildren() != null) {
                // Any refresh reached while the canvas is rebuilt returns early; afterwards one
                // refreshThumbnail snapshots and records the restored result.
                autoRefresh = false;
                DraggableShape.restoreShapes(handler, canvas, slideDto);
                autoRefresh = true;
                refreshThumbnail();
            }
        }else{
            setStyle("");
        }
    }

    /**
     * 从当前幻灯片进行动画过渡;
     * @param next  下一张幻灯片
     */
    public final void animateTo(final Slide next, final ScrollPane scrollPane){

        // Stays false after this method returns; activate or deactivate turns it back on.
        autoRefresh = false;

        // Exact equality decides whether a scroll is needed. For example, with the current vvalue
        // at 0.0 and the next slide's at 0.4, a half-second timeline moves both scroll values to
        // the next slide's.
        if(scrollPane.getVvalue() == next.slideDto.getVvalue() && scrollPane.getHvalue() == next.slideDto.getHvalue()){
            //没有滚动,直接进行动画播放
            DraggableShape.playScrolledSlide(this, canvas, next.slideDto, null, next.slideDto.getSubAnimationTimes());
        }else{//有滚动,需要动画进行滚动
            KeyValue keyV = new KeyValue(scrollPane.vvalueProperty(), next.slideDto.getVvalue());
            KeyValue keyH = new KeyValue(scrollPane.hvalueProperty(), next.slideDto.getHvalue());
            KeyFrame keyFrame = new KeyFrame(Duration.seconds(0.5), keyV, keyH);
            Timeline animation = new Timeline(keyFrame);
            animation.setCycleCount(1);
            animation.setAutoReverse(false);
            DraggableShape.playScrolledSlide(this, canvas, next.slideDto, animation, next.slideDto.getSubAnimationTimes());
        }
    }

    /**
     * 恢复滑动面板的可视范围
     * @param scrollPane    滑动面板
     */
    public final void restoreView(final ScrollPane scrollPane){

        // Left false so loading the slide does not record a new undo state.
        autoRefresh = false;

        //update hvalue
        scrollPane.setHvalue(slideDto.getHvalue());
        //update vvalue
        scrollPane.setVvalue(slideDto.getVvalue());
        //重新渲染动画
        DraggableShape.loadSlide(this, canvas, slideDto);
    }

    /**
     * 激活canvas中的动画以及事件;
     */
    public final void activate(){

        // activate and deactivate both re-enable refresh and differ only in the flag passed to
        // playNext.
        autoRefresh = true;
        handler.playNext(true);

    }

    /**
     * 无效化canvas中的动画以及事件;
     */
    public final void deactivate(){

        autoRefresh = true;
        handler.playNext(false);

    }

    /**
     * 根据传入的对象id，复原相同id对应的动画
     * @param id    动画元素的id
     */
    public final void recoverObject(String id){

        //首先获取前面一页的动画数据
        Slide preSlide = handler.getPreviousSlide(this);
        DraggableObjectDto preDgDto = null;
        if(preSlide != null){
            // Looks for a shape with the same id on the preceding slide; the first match is used.
            for(DraggableObjectDto dto : preSlide.slideDto.getChildren()){
                if(id.equals(dto.getId())){
                    preDgDto = dto;
                    break;
                }
            }
        }

        for(DraggableObjectDto dgDto : slideDto.getChildren()){

            if(id.equals(dgDto.getId())){

                // With a match, the shape takes its state from the previous slide. Without one,
                // its pivot moves to the first point of its path and the shape is recalculated
                // from there.
                if(preDgDto != null){
                    dgDto.recovery(preDgDto);
                }else{
                    //执行复原操作
                    if(dgDto.getPaths() != null && dgDto.getPaths().size()>0){
                        //复原pivot
                        dgDto.setPivotX(dgDto.getPaths().get(0).getX());
                        dgDto.setPivotY(dgDto.getPaths().get(0).getY());
                        //重新启动pivot
                        dgDto.reCalculateByPivot();
                    }
                }

                // In both cases the path records are cleared and the rotation reset, and select
                // then rebuilds the canvas from the changed DTO.
                if(dgDto.getPaths()!=null) {
                    //清空动画所有记录
                    dgDto.getPaths().clear();
                }
                //恢复旋转角度到0度
                dgDto.setRotate(0);

                //调用复原动画
                select(true, true);
                break;
            }
        }
    }

    public final CanvasHandler getHandler() {
        return this.handler;
    }

    public final SlideDto getSlideDto() {
        return slideDto;
    }

    public final void setChildren(List<DraggableObjectDto> children) {
        this.slideDto.setChildren(children);
    }

    public final boolean hasChildren() {
        // True only when a children list exists and holds at least one DTO.
        return !(this.slideDto.getChildren() == null || this.slideDto.getChildren().size() == 0);
    }

    public final int getSubAnimationTimes() {
        return slideDto.getSubAnimationTimes();
    }

    public final void setSubAnimationTimes(int times) {
        slideDto.setSubAnimationTimes(times);
    }

    public final double getDuration() {
        return slideDto.getDuration();
    }

    public final int getDurationMillis() {
        // Converts seconds to whole milliseconds by truncation, with zero meaning 2000; for
        // example, 1.5 gives 1500 and 0 gives 2000.
        return slideDto.getDuration() == 0 ? 2000 : new Double(slideDto.getDuration() * 1000).intValue();
    }

    public final void setDuration(double duration) {
        slideDto.setDuration(duration);
    }

    public final String ensureVoiceFile(boolean download) {
        // Without download, the stored name is returned without checking the disk.
        if(!download) {
            return slideDto.getVoiceFileName();
        }

        // The voice file is looked up under the application's root directory.
        final File file = new File(AnimationApplication.getRootDir(), slideDto.getVoiceFileName());
        if (!file.exists()) {
            // Starts a download and returns null at once; the file is written in the callback.
            // Null, FAIL and NOTLOGIN responses show a toast, and NOTLOGIN also switches to the
            // "home" view.
            NetworkClient.getInstance().downloadFile(file.getName(), response -> {
                if (response == null) {
                    new Toast(resources.getString("response.fail.null")).show();
                    return;
                }

                if (response.getCode() == ResponseCode.FAIL) {
                    new Toast(response.getMessage()).show();
                    return;
                }

                if (response.getCode() == ResponseCode.NOTLOGIN) {
                    MobileApplication.getInstance().switchView("home");
                    new Toast(resources.getString("response.fail.notlogin")).show();
                    return;
                }
                try (
                    final FileOutputStream fos = new FileOutputStream(file)
                ) {
                    // A successful response's bytes overwrite the local file.
                    fos.write(response.getData());
                } catch (Exception e) {
                    e.printStackTrace();
                    new Toast(e.getMessage()).show();
                }
            });
            return null;
        } else {
            return slideDto.getVoiceFileName();
        }
    }

    public final void setVoiceFileName(String fileName) {
        slideDto.setVoiceFileName(fileName);
    }

    public final void loadVoiceDuration(String fileName, DurationHandler handler) {
        // The name is stored first, so it is kept even when the file is missing or the upload
        // fails.
        slideDto.setVoiceFileName(fileName);
        try {
            final File file = new File(AnimationApplication.getRootDir(), fileName);
            // If there is no local file, the method returns silently with no toast.
            if (!file.exists()) {
                return;
            }
            // Reads the whole file into memory and uploads it; the callback handles null, FAIL and
            // NOTLOGIN responses the same way as ensureVoiceFile.
            NetworkClient.getInstance().uploadVoice(fileName, readStream(new FileInputStream(file)), response -> {
                if (response == null) {
                    new Toast(resources.getString("response.fail.null")).show();
                    return;
                }

                if (response.getCode() == ResponseCode.FAIL) {
                    new Toast(response.getMessage()).show();
                    return;
                }

                if (response.getCode() == ResponseCode.NOTLOGIN) {
                    MobileApplication.getInstance().switchView("home");
                    new Toast(resources.getString("response.fail.notlogin")).show();
                    return;
                }

                // A successful response's data is taken as the duration text; it is shown as a
                // toast, then parsed and passed to the DurationHandler, and a parse failure is
                // only printed.
                new Toast(response.getData()).show();

                try {
                    handler.setDuration(Double.parseDouble(response.getData()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            new Toast(e.getMessage()).show();
            return;
        }
    }


    public final void setScrollPosition(double vvalue, double hvalue) {

        // Updates both the DTO and the live scroll pane, so later select and animateTo calls
        // compare against these values.
        slideDto.setHvalue(hvalue);
        slideDto.setVvalue(vvalue);
        scrollPane.setHvalue(hvalue);
        scrollPane.setVvalue(vvalue);
    }

    public final byte[] getThumbnailBytes() {
        SnapshotParameters spa = new SnapshotParameters();
        BoundingBox bb = computeVisibleBounds();
        spa.setViewport(new Rectangle2D(bb.getMinX(), bb.getMinY(), bb.getWidth(), bb.getHeight()));
        // Unlike takeSnapshot, this path does not check for a zero-size canvas.
        WritableImage image = canvas.snapshot(spa, null);
        if(image != null) {
            try {
                ImageView iv = new ImageView(image);
                iv.setPreserveRatio(true);
                // The snapshot is scaled to a height of 180 px with the aspect ratio kept, then
                // snapshotted again and encoded; any exception yields an empty array.
                iv.setFitHeight(180);
                image = iv.snapshot(null, null);
                ImageEncoder ie = new ImageEncoder(image, true);

                return ie.encode();
            } catch (Exception e) {
                return new byte[0];
            }
        } else {
            // For a null snapshot, the placeholder's raw file bytes are returned.
            return readStream(this.getClass().getResourceAsStream("/img/slide.png"));
        }
    }

    public static byte[] readStream(InputStream in) {
        // The stream is closed on every path. It is read to the end in 1 KB chunks, and any
        // exception, including a null stream, gives an empty array with partial data discarded.
        try (in) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            return os.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Each offset is the overflow past the viewport times the scroll fraction. For example, a
     * 2000-wide canvas in an 800-wide viewport at hvalue 0.5 (range 0 to 1) gives 1200 × 0.5 =
     * 600.
     */
    private BoundingBox computeVisibleBounds() {
        double hoffset = Math.max(0, canvas.getLayoutBounds().getWidth() - scrollPane.getViewportBounds().getWidth())
                * (scrollPane.getHvalue() - scrollPane.getHmin()) / (scrollPane.getHmax() - scrollPane.getHmin());
        double voffset = Math.max(0, canvas.getLayoutBounds().getHeight() - scrollPane.getViewportBounds().getHeight())
                * (scrollPane.getVvalue() - scrollPane.getVmin()) / (scrollPane.getVmax() - scrollPane.getVmin());
        // The box always has the viewport's size; a canvas smaller than the viewport gets offset 0
        // through Math.max.
        return new BoundingBox(hoffset, voffset, scrollPane.getViewportBounds().getWidth(), scrollPane.getViewportBounds().getHeight());
    }
}
