/*
 * Builds the slide-settings side popup and wires each control to the shared slide handler and the
 * presenter's scroll pane and canvas. The constructor creates every button, dialog and text field,
 * but their handlers only read the handler, presenter, scroll pane and canvas fields that attach
 * fills in, so attach must run before any button is used or the popup is shown. Most actions
 * finish by hiding the "SlideSetting" layer through the presenter's application. The canvas-move
 * dialog uses captureViewport, which relies on computeViewportBounds to turn scroll values into
 * the canvas region currently visible.
 */
package com.jalderel.animation.views.primary;

import util.AudioFiles;
import i18n.Messages;
import errors.DocumentUnavailableException;

import com.jalderel.animation.AnimationApplication;
import com.jalderel.animation.views.PrimaryPresenter;
import com.gluonhq.charm.down.Platform;
import com.gluonhq.charm.glisten.control.Dialog;
import com.gluonhq.charm.glisten.control.ProgressBar;
import com.gluonhq.charm.glisten.control.Toast;
import com.gluonhq.charm.glisten.layout.layer.SidePopupView;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;
import com.sun.webkit.dom.HTMLElementImpl;

import canvas.CanvasHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ResourceBundle;

import javafx.concurrent.Worker;
import javafx.geometry.BoundingBox;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.geometry.Side;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;

import org.w3c.dom.NodeList;

public final class SlideSettingPopup {

	/**
	 * Null until attach runs; every button handler and the showing handler dereference it.
	 */
	private CanvasHandler slideHandler;
	
	
	/**
	 * Created once at the end of the constructor, wrapping the button column on the right side,
	 * and handed out unchanged by getPopup.
	 */
	private final SidePopupView popup;
	
	private PrimaryPresenter presenter;
	
	/**
	 * Field initializers run before the constructor body, so the bundle is ready when the button
	 * labels are looked up.
	 */
	private ResourceBundle resourceBundle = Messages.getBundle();
	
	/**
	 * Both are taken from the presenter in attach; the preview snapshot reads the canvas, and the
	 * arrow buttons and offset math read the scroll pane.
	 */
	private ScrollPane scrollPane;
	private AnchorPane canvas;
	
	/**
	 * Creates the slide settings side popup.
	 */
	public SlideSettingPopup() {
		
		Image playSlideButtonImg = new Image(getClass().getResourceAsStream("/img/HSV.png"));
		ImageView playSlideButtonIV = new ImageView(playSlideButtonImg) ;
		playSlideButtonIV.setFitWidth(32);
		playSlideButtonIV.setFitHeight(32);
		Button playSlideButton = new Button(
				resourceBundle.getString("button.playSlide.text"));
		playSlideButton.setMnemonicParsing(false);
		playSlideButton.setGraphic(playSlideButtonIV);
		// Plays via the handler, passing true for all three of its flags, then closes the popup.
		playSlideButton.setOnAction(((event) -> {			
			slideHandler.play(true, true, true);
			presenter.getPPApp().hideLayer("SlideSetting");			
		}));	
		
		Image stopPlayButtonImg = new Image(getClass().getResourceAsStream("/img/Stop.png"));
		ImageView stopPlayButtonIV = new ImageView(stopPlayButtonImg) ;
		stopPlayButtonIV.setFitWidth(32);
		stopPlayButtonIV.setFitHeight(32);
		Button stopPlayButton = new Button(
				resourceBundle.getString("button.stopPlay.text"));
		stopPlayButton.setMnemonicParsing(false);
		stopPlayButton.setGraphic(stopPlayButtonIV);
		stopPlayButton.setOnAction(((event) -> {		
			slideHandler.stopPlay();
			presenter.getPPApp().hideLayer("SlideSetting");			
		}));		
				
		Image addSlideButtonImg = new Image(getClass().getResourceAsStream("/img/Add.png"));
		ImageView addSlideButtonIV = new ImageView(addSlideButtonImg) ;
		addSlideButtonIV.setFitWidth(32);
		addSlideButtonIV.setFitHeight(32);
		Button addSlideButton = new Button(
				resourceBundle.getString("button.adddSlideButton.text"));
		addSlideButton.setMnemonicParsing(false);
		addSlideButton.setGraphic(addSlideButtonIV);
		// The popup is hidden and the slide added before the modal move dialog opens, so the
		// dialog previews the canvas with the new slide in place.
		addSlideButton.setOnAction(((event) -> {
			presenter.getPPApp().hideLayer("SlideSetting");
			slideHandler.addSlide();
			Dialog dialog = new Dialog();
			Label label = new Label(resourceBundle.getString("dialog.canvas.move"));
	        label.setStyle("-fx-font-family: 'Microsoft YaHei'; -fx-font-size: 12pt");
	        dialog.setTitle(label);	 
	    	
	    	// The preview holder is kept so each arrow press can swap in a fresh snapshot without
	    	// rebuilding the dialog.
	    	ImageView viewport = captureViewport();
	    	HBox hViewport = new HBox(viewport);
	    	
	    	GridPane move = new GridPane();
	        Background background = new Background(new BackgroundFill(Color.DARKGRAY, CornerRadii.EMPTY, Insets.EMPTY));      
	        move.setBackground(background);//设置背景色
	        move.setPrefSize(100, 100);
	        // Three 30-pixel columns and rows form a 3x3 grid for the arrow pad, each allowed to
	        // shrink to 10.
	        ColumnConstraints column1 = new ColumnConstraints(10,30,30);
			ColumnConstraints column2 = new ColumnConstraints(10,30,30);
			ColumnConstraints column3 = new ColumnConstraints(10,30,30);
			column1.setHgrow(Priority.SOMETIMES);
			column2.setHgrow(Priority.SOMETIMES);
			column3.setHgrow(Priority.SOMETIMES);
			RowConstraints row1 = new RowConstraints(10,30,30);
			RowConstraints row2 = new RowConstraints(10,30,30);
			RowConstraints row3 = new RowConstraints(10,30,30);
			row1.setVgrow(Priority.SOMETIMES);
			row2.setVgrow(Priority.SOMETIMES);
			row3.setVgrow(Priority.SOMETIMES);
			move.getColumnConstraints().addAll(column1, column2, column3);
	        move.getRowConstraints().addAll(row1, row2, row3);
	        // Each arrow press moves one scroll value by 0.01, and the guard skips the step if it
	        // would leave 0.0 to 1.0; here Hvalue rises, e.g. 0.99 to 1.00, while a press at 1.00
	        // does nothing. After the step the handler gets the new position (vertical first, then
	        // horizontal) and the preview is replaced.
	        Button btnLeft = MaterialDesignIcon.KEYBOARD_ARROW_LEFT.button(e -> {
	        	if(scrollPane.getHvalue()+0.01<=1.0){
	        		scrollPane.setHvalue(scrollPane.getHvalue()+0.01);
	        		slideHandler.setScrollPosition(scrollPane.getVvalue(), scrollPane.getHvalue());
	        		hViewport.getChildren().clear();
	        		hViewport.getChildren().add(captureViewport()); 
	        	}
	        });                
	        // Mirror of the previous handler: lowers Hvalue by 0.01 only while the result stays at
	        // or above 0.0.
	        Button btnRight = MaterialDesignIcon.KEYBOARD_ARROW_RIGHT.button(e -> {
	        	if(scrollPane.getHvalue()-0.01>=0.0){
					scrollPane.setHvalue(scrollPane.getHvalue()-0.01);
					slideHandler.setScrollPosition(scrollPane.getVvalue(), scrollPane.getHvalue());	
					hViewport.getChildren().clear();
					hViewport.getChildren().add(captureViewport()); 					
				}
	        });
	        btnRight.setMnemonicParsing(false);	   
	        // Raises Vvalue by 0.01 within the same 1.0 limit.
	        Button btnUp = MaterialDesignIcon.KEYBOARD_ARROW_UP.button(e -> {
	        	if(scrollPane.getVvalue()+0.01<=1.0){
	        		scrollPane.setVvalue(scrollPane.getVvalue()+0.01);
	        		slideHandler.setScrollPosition(scrollPane.getVvalue(), scrollPane.getHvalue());
	        		hViewport.getChildren().clear();
					hViewport.getChildren().add(captureViewport()); 
	        	}
	        });
	        // Lowers Vvalue by 0.01, stopping at 0.0.
	        Button btnDown= MaterialDesignIcon.KEYBOARD_ARROW_DOWN.button(e -> {
	        	if(scrollPane.getVvalue()-0.01>=0.0){
	        		scrollPane.setVvalue(scrollPane.getVvalue()-0.01);
					slideHandler.setScrollPosition(scrollPane.getVvalue(), scrollPane.getHvalue());
					hViewport.getChildren().clear();
					hViewport.getChildren().add(captureViewport());
	        	}
	        });	 
	        
	        // Unset indexes default to 0, so this places left at (0,1), up at (1,0), right at
	        // (2,1) and down at (1,2), a cross shape.
	        GridPane.setRowIndex(btnLeft, 1);
	        GridPane.setColumnIndex(btnUp, 1);
	        GridPane.setRowIndex(btnRight, 1);
	        GridPane.setColumnIndex(btnRight, 2);
	        GridPane.setRowIndex(btnDown, 2);
	        GridPane.setColumnIndex(btnDown, 1);
	        move.getChildren().addAll(btnLeft, btnRight, btnUp, btnDown); 
	       
			VBox vContent = new VBox(move,hViewport);
			dialog.setContent(vContent);		
			Button confirm = new Button(resourceBundle.getString("dialog.ok"));
			confirm.setOnAction(ev -> {			
				dialog.hide();
			});
			
			dialog.getButtons().addAll(confirm);
			// Blocks until the confirm button hides the dialog; scroll changes were already sent
			// to the handler on each press, so confirm only closes.
			dialog.showAndWait();
		}));
						
		Image deleteSlideButtonImg = new Image(getClass().getResourceAsStream("/img/Delete32.png"));
		ImageView deleteSlideButtonIV = new ImageView(deleteSlideButtonImg) ;
		deleteSlideButtonIV.setFitWidth(32);
		deleteSlideButtonIV.setFitHeight(32);
		Button deleteSlideButton = new Button(
				resourceBundle.getString("button.deleteSlideButton.text"));
		deleteSlideButton.setMnemonicParsing(false);
		deleteSlideButton.setGraphic(deleteSlideButtonIV);
		deleteSlideButton.setOnAction(((event) -> {
			slideHandler.deleteCurrentSlide();
			presenter.getPPApp().hideLayer("SlideSetting");
		}));
		
		Image recordVoiceButtonImg = new Image(getClass().getResourceAsStream("/img/Recoder.png"));
		ImageView recordVoiceButtonIV = new ImageView(recordVoiceButtonImg) ;
		recordVoiceButtonIV.setFitWidth(32);
		recordVoiceButtonIV.setFitHeight(32);
		Button recordVoiceButton = new Button(
				resourceBundle.getString("button.recordVoiceButton.text"));
		recordVoiceButton.setMnemonicParsing(false);
		recordVoiceButton.setGraphic(recordVoiceButtonIV);
		// Recording follows the press itself rather than an action event: holding the button
		// starts it, releasing ends it and only then closes the popup.
		recordVoiceButton.pressedProperty().addListener((ob, v, v1) -> {
			if (v1) {
				slideHandler.startRecord();
			} else {
				slideHandler.endRecord();		
				presenter.getPPApp().hideLayer("SlideSetting");
			}
		});
		
		Image soundButtonImg = new Image(getClass().getResourceAsStream("/img/Sound.png"));
		ImageView soundButtonIV = new ImageView(soundButtonImg) ;
		soundButtonIV.setFitWidth(32);
		soundButtonIV.setFitHeight(32);
		Button soundButton = new Button(
				resourceBundle.getString("button.soundButton.text"));
		soundButton.setMnemonicParsing(false);
		soundButton.setGraphic(soundButtonIV);
		soundButton.setOnAction(((event) -> {
			presenter.getPPApp().hideLayer("SlideSetting");
			
			Dialog dialog = new Dialog(true);
			StackPane root = new StackPane();
	        ProgressBar progress = new ProgressBar();
	        final WebView webView = new WebView();
	        webView.getEngine().load("http://www.yisell.com");
	        root.getChildren().addAll(webView, progress);
	        dialog.setContent(root);
	        
	        // The bar tracks page-load progress and is hidden once loading succeeds; it stays
	        // visible if loading fails.
	        progress.progressProperty().bind(webView.getEngine().getLoadWorker().progressProperty());
	        webView.getEngine().getLoadWorker().stateProperty().addListener((ov, oldState, newState) -> {
	        	if (newState == Worker.State.SUCCEEDED)
	        		progress.setVisible(false);
	        });
	        
			Button webChoose =  new Button(resourceBundle.getString("dialog.audioselect.fromweb"));
			webChoose.setOnAction(ev -> {
				
				String audiosrc = null;
				
				// On desktop and Android the loaded DOM is searched; on any other platform the raw
				// page text is read instead.
				if(Platform.isDesktop()||Platform.isAndroid()){
					PrintStream err = System.err;
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// System.err is swapped for an in-memory stream during the DOM lookup so that,
					// if no document is available, whatever was written there can be parsed for an
					// audio source; the finally block always restores the saved stream.
					System.setErr(new PrintStream(baos));
					try {
						if (webView.getEngine().getDocument() == null) {
							throw new DocumentUnavailableException();
						}
						NodeList audioLists = webView.getEngine().getDocument().getElementsByTagName("audio");
						// Takes the src of the first audio element whose src is non-blank; if none
						// qualifies, audiosrc keeps the last value read, possibly null or blank,
						// which the later check rejects.
						for (int j = 0; j<audioLists.getLength() ;j++) {
							org.w3c.dom.Node audio = audioLists.item(j);
							HTMLElementImpl impl = (HTMLElementImpl) audio;
							audiosrc = impl.getAttribute("src");
							if (audiosrc != null && !audiosrc.toString().trim().equals("")){
								break;
							}
						};
					} catch (DocumentUnavailableException e) {
						// Fall back to parsing the captured error output
						System.err.flush();
						audiosrc = AudioFiles.findAudioSrc(baos.toString());
					} finally {
						try {
							baos.close();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						System.setErr(err);
					}
					
				}else{
					try {
						final WebEngine  e = webView.getEngine();
						// Reads the engine's private "pageContent" field by reflection; any
						// failure is printed and leaves audiosrc null, which leads to the
						// not-found toast.
						Field pageFld = e.getClass().getDeclaredField("pageContent");
						pageFld.setAccessible(true);						
						String audiofileStr = (String) pageFld.get(e);
						audiosrc = AudioFiles.findAudioSrc(audiofileStr);
						
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				
				// Only a non-blank source closes the dialog; null or whitespace shows a toast and
				// leaves the web dialog open for another try.
				if (audiosrc != null && !audiosrc.toString().trim().equals("")){
					// Replaces the loaded page with a tiny fixed document before closing, as the
					// close button also does, so the previous page does not stay loaded in the
					// view.
					webView.getEngine().loadContent("<b>hello</b>");
					
					// A null file from the conversion skips loading the voice, but the dialog
					// still closes.
					File webfile = AudioFiles.fromUrl(audiosrc.toString());
					if(webfile != null){
						slideHandler.loadVoice(webfile);
					}
					dialog.hide();
				} else {
					new Toast(resourceBundle.getString("dialog.audioselect.notfound")).show();
				}				
			});
			
			Button close = new Button(resourceBundle.getString("dialog.close"));
			close.setOnAction(ev -> {
				webView.getEngine().loadContent("<b>hello</b>");
				dialog.hide();
			});
			
			dialog.getButtons().add(webChoose);
			// Local file choice is offered only on desktop, between the web button and the close
			// button.
			if (Platform.isDesktop()) {
				Button fileChoose =  new Button(resourceBundle.getString("dialog.audioselect.fromlocal"));
				
				fileChoose.setOnAction(ev -> {	
					FileChooser chooser = new FileChooser();
			        chooser.setTitle(resourceBundle.getString("dialog.imageselect.title"));
			        File defaultDirectory = new File(AnimationApplication.getRootDir().getAbsolutePath());
			        chooser.setInitialDirectory(defaultDirectory);
			        
			        chooser.getExtensionFilters().addAll(
			     		   new FileChooser.ExtensionFilter("Sound Files","*.wav", "*.mp3"));			        
			     		        
			       	// The dialog hides whether or not a file was chosen; a cancelled chooser
			       	// returns null and loads nothing.
			       	File selectedDirectory = chooser.showOpenDialog(null);
					if (null != selectedDirectory) {						
						File localfile = AudioFiles.fromLocal(selectedDirectory);
						if(localfile != null){
							slideHandler.loadVoice(localfile);
						}
					}					
					dialog.hide();
				});
				
				dialog.getButtons().add(fileChoose);
			}

			dialog.getButtons().add(close);			
			dialog.showAndWait();	
		}));
				

		Label dtLable = new Label(
				resourceBundle.getString("button.changeDuration.text"));
		dtLable.setPadding(new Insets(0, 10, 0, 10));

		TextField durationText = new TextField("2");
		durationText.setPrefWidth(100);
		durationText.setMaxWidth(100);
		Button durationButton = MaterialDesignIcon.DONE.button();
		// Zero or negative values are turned into a NumberFormatException so they share the
		// parse-error toast: "abc" or "0" shows the toast, "1.5" sets 1.5 seconds. The popup hides
		// in both cases.
		durationButton.setOnAction(actionEvent -> {
			double d;
			try {
				d = Double.parseDouble(durationText.getText());
				if (d <= 0) {
					throw new NumberFormatException();
				}
				slideHandler.setDuration(d);
			} catch (NumberFormatException e) {
				new Toast(resourceBundle.getString("button.changeDuration.error")).show();
			}
			presenter.getPPApp().hideLayer("SlideSetting");
			actionEvent.consume();
		});

		HBox hDuration = new HBox(durationText, durationButton);


		Label stLable = new Label(
				resourceBundle.getString("button.changeSubAnimationTimes.text"));
		stLable.setPadding(new Insets(0, 10, 0, 10));

		TextField subAnimationTimesText = new TextField("1");
		subAnimationTimesText.setPrefWidth(100);
		subAnimationTimesText.setMaxWidth(100);
		Button subAnimationTimesButton = MaterialDesignIcon.DONE.button();
		// Same validation for a whole count: "2.5" fails Integer.parseInt and "-1" fails the
		// positive check, both showing the error toast.
		subAnimationTimesButton.setOnAction(actionEvent -> {
			int t;
			try {
				t = Integer.parseInt(subAnimationTimesText.getText());
				if (t <= 0) {
					throw new NumberFormatException();
				}
				slideHandler.setSubAnimationTimes(t);
			} catch (NumberFormatException e) {
				new Toast(resourceBundle.getString("button.changeSubAnimationTimes.error")).show();
			}
			presenter.getPPApp().hideLayer("SlideSetting");
			actionEvent.consume();
		});
		
		
		HBox hSubAnimationTimes = new HBox(subAnimationTimesText, subAnimationTimesButton);

		VBox vBox = new VBox(playSlideButton, stopPlayButton, addSlideButton, deleteSlideButton, recordVoiceButton, soundButton, dtLable, hDuration, stLable, hSubAnimationTimes);
		
		
		vBox.setStyle("-fx-background-color: #6A5ACD");
		vBox.setPadding(new Insets(10, 10, 10, 10));
		vBox.setSpacing(10);
		vBox.setPrefWidth(128);
		vBox.setPrefHeight(100);
		popup = new SidePopupView(vBox, Side.RIGHT,Boolean.TRUE);
		
		// Each opening reloads both fields from the handler, so text typed but not confirmed last
		// time is discarded.
		popup.setOnShowing(evt -> {
			durationText.setText("" + slideHandler.getDuration());
			subAnimationTimesText.setText("" + slideHandler.getSubAnimationTimes());
		});	
	}

	/**
	 * Must be called once before the popup is used; it copies the handler, scroll pane and canvas
	 * out of the presenter, so later changes to the presenter's own references are not seen here.
	 */
	public final void attach(PrimaryPresenter presenter) {	
		this.presenter = presenter;
		this.slideHandler = presenter.getSlideHandler();
		this.scrollPane =  presenter.getScrollPane();
		this.canvas = presenter.getTheCanvas();
	}
		
	/**
	 * @return the Node this object controls.
	 */
	public final SidePopupView getPopup() {
		return popup;
	}
	
	/**
	 * Snapshots only the visible part of the canvas and shows it at half size; an 800x600 viewport
	 * gives a 400x300 preview.
	 */
	private ImageView captureViewport() {
		SnapshotParameters spa = new SnapshotParameters();
		BoundingBox bounds = computeViewportBounds();
		// The snapshot viewport is in canvas coordinates, which is why the bounds carry the scroll
		// offset rather than zero.
		spa.setViewport(new Rectangle2D(bounds.getMinX(), bounds.getMinY(), bounds.getWidth(), bounds.getHeight()));
		ImageView iv = new ImageView(canvas.snapshot(spa, null));
		iv.setFitWidth(bounds.getWidth()*0.5);
		iv.setFitHeight(bounds.getHeight()*0.5);
		return iv;
	}
	
	/**
	 * Converts the scroll pane's scroll values into the pixel rectangle of the canvas currently
	 * shown; it assumes the max and min of each axis differ, since their difference is a divisor.
	 */
	private BoundingBox computeViewportBounds() {
		double hvalue = scrollPane.getHvalue();
		double hmin = scrollPane.getHmin();
		double hmax = scrollPane.getHmax();
		double contentWidth = canvas.getLayoutBounds().getWidth();
		double viewportWidth = scrollPane.getViewportBounds().getWidth();
		
		// The scrollable span is content minus viewport, scaled by how far hvalue sits between min
		// and max: width 2000, viewport 800, hvalue 0.5 on 0..1 gives 1200 * 0.5 = 600. Content
		// narrower than the viewport clamps the span to 0, so the offset is 0.
		double hoffset = Math.max(0.0,contentWidth - viewportWidth) * (hvalue-hmin)/(hmax-hmin);
		

		double vvalue = scrollPane.getVvalue();
		double vmin = scrollPane.getVmin();
		double vmax = scrollPane.getVmax();
		double contentHeight = canvas.getLayoutBounds().getHeight();
		double viewportHeight = scrollPane.getViewportBounds().getHeight();
		
		// Same as the horizontal case: height 1000, viewport 600, vvalue 0.25 gives 400 * 0.25 =
		// 100.
		double voffset = Math.max(0.0, contentHeight - viewportHeight) * (vvalue-vmin)/(vmax-vmin);
		

		
		// Width and height are the viewport's own size, so with content smaller than the viewport
		// the rectangle reaches past the canvas edge.
		return new BoundingBox(hoffset, voffset, viewportWidth, viewportHeight);
	}
}
