/*
 * A drop-down edit menu that restyles the selected shape or the canvas background and offers undo,
 * redo, copy, paste and send-to-back. The selected shape comes from the presenter's
 * getLastOneSelected, and each history step goes to the slide handler. The color picker, the
 * stroke/fill radios and the width slider all feed the same applyStyle routine. Copy and paste
 * share one stored DTO held between the two calls. setPresenter must run before any menu item is
 * used, because every handler reads the presenter or slide handler fields it sets.
 */
package com.jalderel.animation.views.primary;

import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.views.PrimaryPresenter;
import com.gluonhq.charm.glisten.control.Toast;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import i18n.Messages;

import app.paint.ops.PaintOp;

import canvas.CanvasHandler;
import canvas.Draggable;

import draggable.DraggableShape;
import draggable.ShapeGroup;

import java.util.ResourceBundle;

import javafx.scene.control.ColorPicker;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;

public class EditButton extends MenuButton {

	private ResourceBundle bundle = Messages.getBundle();

	private ColorPicker colorPicker;
	private RadioButton strokeRadio;
	private RadioButton fillRadio;
	private Slider strokeWidthSlider;

	private CanvasHandler slideHandler;
	private PrimaryPresenter presenter;

	/**
	 * Snapshot taken by copy and used once by paste; null means there is nothing to paste.
	 */
	private DraggableObjectDto copiedShape;

	public EditButton() {
		colorPicker = new ColorPicker();
		colorPicker.setPrefSize(160, 35);

		ToggleGroup radioGroup = new ToggleGroup();
		strokeRadio = new RadioButton(bundle.getString("button.strokeRB.text"));
		strokeRadio.setSelected(true);
		strokeRadio.setToggleGroup(radioGroup);
		fillRadio = new RadioButton(bundle.getString("button.fillRB.text"));
		fillRadio.setToggleGroup(radioGroup);

		// Range 1 to 50 with a starting width of 5.
		strokeWidthSlider = new Slider(1, 50, 5);
		strokeWidthSlider.setPrefSize(159, 14);

		CustomMenuItem undoItem = new CustomMenuItem(new HBox(MaterialDesignIcon.UNDO.graphic(),
				new Label(bundle.getString("button.undoButton.text"))), true);
		undoItem.setOnAction(event -> slideHandler.undo());
		CustomMenuItem redoItem = new CustomMenuItem(new HBox(MaterialDesignIcon.REDO.graphic(),
				new Label(bundle.getString("button.redoButton.text"))), true);
		redoItem.setOnAction(event -> slideHandler.redo());
		CustomMenuItem copyItem = new CustomMenuItem(new HBox(MaterialDesignIcon.CONTENT_COPY.graphic(),
				new Label(bundle.getString("button.copyButton.text"))), true);
		copyItem.setOnAction(event -> copy());
		CustomMenuItem pasteItem = new CustomMenuItem(new HBox(MaterialDesignIcon.CONTENT_PASTE.graphic(),
				new Label(bundle.getString("button.pasteButton.text"))), true);
		pasteItem.setOnAction(event -> paste());

		CustomMenuItem toBackItem = new CustomMenuItem(new HBox(MaterialDesignIcon.BORDER_BOTTOM.graphic(),
				new Label("放置底层")), true);
		toBackItem.setOnAction(event -> {
			Draggable selected = presenter.getLastOneSelected();
			// With no selection the item does nothing and records no step.
			if (selected != null) {
				((DraggableShape) selected).toBack();

				// A group is ungrouped after being sent back, and the result is then recorded as
				// an INIT step under the shape's label.
				if (selected instanceof ShapeGroup) {
					((ShapeGroup) selected).ungroup();
				}

				slideHandler.registerObject(selected.getLabel(), PaintOp.INIT);
			}
		});

		// The four style controls use CustomMenuItem with hideOnClick false, so the menu stays
		// open while they are adjusted; the action items close it.
		this.getItems().addAll(new CustomMenuItem(colorPicker, false),
				new CustomMenuItem(strokeRadio, false),
				new CustomMenuItem(fillRadio, false),
				new CustomMenuItem(strokeWidthSlider, false),
				undoItem,
				redoItem,
				copyItem,
				pasteItem,
				toBackItem
		);

		colorPicker.setOnAction(event -> applyStyle());
		strokeRadio.setOnAction(event -> applyStyle());
		fillRadio.setOnAction(event -> applyStyle());
		// The listener fires on every value change, so dragging the slider restyles continuously,
		// one call per change.
		strokeWidthSlider.valueProperty().addListener((observable, oldValue, newValue) -> applyStyle());
	}

	/**
	 * Takes the presenter and its slide handler.
	 *
	 * @param presenter the presenter owning the canvas
	 */
	public final void setPresenter(final PrimaryPresenter presenter) {
		this.presenter = presenter;
		this.slideHandler = presenter.getSlideHandler();
	}

	/**
	 * Builds a new node on the canvas from the stored DTO and records an INIT step with a null
	 * label. The clipboard is then cleared, so a second paste without a new copy shows the failure
	 * toast.
	 */
	public final void paste() {
		if (copiedShape != null) {
			DraggableShape.createNode(slideHandler, presenter.getTheCanvas(), copiedShape);
			slideHandler.registerObject(null, PaintOp.INIT);
			copiedShape = null;

			new Toast(bundle.getString("button.pasteButton.success")).show();
		} else {
			new Toast(bundle.getString("button.pasteButton.failed")).show();
		}
	}

	public final void copy() {
		// With nothing selected, copy returns silently: no toast, and any earlier copied shape is
		// kept.
		final Draggable selected = presenter.getLastOneSelected();
		if (selected == null) {
			return;
		}
		copiedShape = selected.toDto();

		new Toast(bundle.getString("button.copyButton.success")).show();
	}

	/**
	 * Reads all three controls at once, so any single control change reapplies the current color
	 * and width together.
	 */
	private void applyStyle() {
		final Draggable lastSelected = presenter.getLastOneSelected();
		// Without a selection the color is applied to the background, and the width and radio
		// choice are ignored.
		if (lastSelected == null) {
			presenter.changeBackGround(colorPicker.getValue());
			return;
		}

		// The fill radio routes to applyFill; otherwise, including the default stroke selection,
		// applyStyle is used.
		if (fillRadio.isSelected()) {
			lastSelected.applyFill(colorPicker.getValue(), strokeWidthSlider.getValue());
		} else {
			lastSelected.applyStyle(colorPicker.getValue(), strokeWidthSlider.getValue());
		}
	}

	public final ColorPicker getColorPicker() {
		return colorPicker;
	}

	public final RadioButton getStrokeRadio() {
		return strokeRadio;
	}

	public final RadioButton getFillRadio() {
		return fillRadio;
	}

	public final Slider getStrokeWidthSlider() {
		return strokeWidthSlider;
	}
}
