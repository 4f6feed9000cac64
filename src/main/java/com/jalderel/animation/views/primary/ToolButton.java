/*
 * A drop-down tools menu for selection mode, grouping, path recovery, hiding shapes, resetting
 * zoom and recording options on the presenter's canvas. Handlers read the canvas children and the
 * presenter's last selection, and grouping and recovery steps go to the slide handler. The menu
 * also stores state that other code reads through its getters: the multiSelect flag and the
 * anchor-bind, record-path and record-rotate check boxes. setPresenter must be called before any
 * item is used, since the handlers read the presenter, slide handler and canvas fields it fills.
 */
package com.jalderel.animation.views.primary;

import com.jalderel.animation.views.PrimaryPresenter;
import com.gluonhq.charm.glisten.control.Toast;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import i18n.Messages;

import app.paint.ops.PaintOp;

import canvas.CanvasHandler;
import canvas.Draggable;

import draggable.DraggableShape;
import draggable.ShapeGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

public class ToolButton extends MenuButton {

	private ResourceBundle bundle = Messages.getBundle();

	private RadioButton singleSelectRadio;
	private RadioButton multiSelectRadio;
	private CheckBox anchorBindCheckBox;
	private CheckBox recordPathCheckBox;
	private CheckBox recordRotateCheckBox;

	/**
	 * Kept in step with the two radios by their action handlers; false matches the initially
	 * selected single-select radio.
	 */
	private boolean multiSelect = false;
	/**
	 * Whether the editable shapes on the canvas are currently hidden.
	 */
	private boolean shapesHidden = false;

	private CanvasHandler slideHandler;
	private AnchorPane canvas;
	private PrimaryPresenter presenter;

	public ToolButton() {
		ToggleGroup radioGroup = new ToggleGroup();

		singleSelectRadio = new RadioButton(bundle.getString("button.singleSelect.txt"));
		singleSelectRadio.setSelected(true);
		singleSelectRadio.setToggleGroup(radioGroup);
		// Each radio sets the flag from its own selected state, because selecting one radio in the
		// group does not run the other radio's handler.
		singleSelectRadio.setOnAction(event -> {
			if (singleSelectRadio.isSelected()) {
				multiSelect = false;
			} else {
				multiSelect = true;
			}
		});
		multiSelectRadio = new RadioButton(bundle.getString("button.multiSelect.text"));
		multiSelectRadio.setToggleGroup(radioGroup);
		multiSelectRadio.setOnAction(event -> {
			if (multiSelectRadio.isSelected()) {
				multiSelect = true;
			} else {
				multiSelect = false;
			}
		});

		CustomMenuItem groupItem = new CustomMenuItem(new HBox(MaterialDesignIcon.COLLECTIONS.graphic(),
				new Label(bundle.getString("button.composeButton.text"))), true);
		groupItem.setOnAction(event -> {
			List<Draggable> compose = new ArrayList<>();
			// Only editable Draggable children of the canvas are collected; non-Draggable nodes
			// and non-editable shapes are skipped.
			for (Node node : canvas.getChildren()) {
				if (node instanceof Draggable && ((Draggable) node).isEditable()) {
					compose.add((Draggable) node);
				}
			}

			// a single selected group is split up, otherwise the selected shapes are grouped
			if (compose.size() == 1 && compose.get(0) instanceof ShapeGroup) {
				ShapeGroup group = (ShapeGroup) compose.get(0);
				// Members are unhighlighted and detached from the group before being added back to
				// the canvas, and the empty group is then removed. A group with no children is
				// simply removed.
				if (group.getChildren().size() > 0) {
					List<Node> copy = group.getMembers();
					for (Node shape : copy) {
						if (shape instanceof Draggable) {
							((Draggable) shape).setHighlighted(false);
						}
					}
					group.getChildren().removeAll(copy);
					canvas.getChildren().addAll(copy);
				}
				canvas.getChildren().remove(group);
			} else if (compose.size() > 0) {
				try {
					// The new group is created at offset 0.0, 0.0. A failure during construction
					// is printed and nothing is added, but the COMPOSE step below is still
					// recorded.
					ShapeGroup shapeGroup = new ShapeGroup(slideHandler, compose, 0.0, 0.0);
					canvas.getChildren().add(shapeGroup);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Runs in every case, including when no editable shape was found.
			slideHandler.registerObject(null,  PaintOp.COMPOSE);
		});

		CustomMenuItem pathRecoveryItem = new CustomMenuItem(new HBox(MaterialDesignIcon.SUBDIRECTORY_ARROW_LEFT.graphic(),
				new Label(bundle.getString("button.pathRecoveryButton.text"))), true);
		pathRecoveryItem.setOnAction(event -> {
			// Recovers by the label of the last selected shape; with no selection nothing happens.
			if (presenter.getLastOneSelected() != null) {
				slideHandler.recoverObject(presenter.getLastOneSelected().getLabel());
			}
		});

		CustomMenuItem showButton = new CustomMenuItem(new HBox(MaterialDesignIcon.VISIBILITY.graphic(),
				new Label(bundle.getString("button.showButton.text"))), true);
		showButton.setOnAction(event -> {
			// Showing affects every canvas child, but hiding affects only editable
			// DraggableShapes. As a result, a non-editable node hidden elsewhere is also made
			// visible here.
			if (shapesHidden) {
				for (Node node : canvas.getChildren()) {
					if (node instanceof ShapeGroup) {
						ShapeGroup group = (ShapeGroup) node;
						// Groups toggle their members' visibility rather than their own, both when
						// showing and when hiding.
						group.setMembersVisible(true);
					} else {
						node.setVisible(true);
					}
				}
			} else {
				for (Node node : canvas.getChildren()) {
					if (node instanceof DraggableShape) {
						DraggableShape shape = (DraggableShape) node;
						if (shape.isEditable()) {
							if (shape instanceof ShapeGroup) {
								ShapeGroup group = (ShapeGroup) node;
								group.setMembersVisible(false);
							} else {
								node.setVisible(false);
							}
						}
					}
				}
			}

			// Flipped after the loop, so the first click hides shapes and the second shows them
			// again.
			shapesHidden = !shapesHidden;
		});

		anchorBindCheckBox = new CheckBox(bundle.getString("anchor.bind.text"));
		// The explanatory toast appears only on checking the box, not on unchecking it.
		anchorBindCheckBox.selectedProperty().addListener(((observable, oldValue, newValue) -> {
			if (newValue) {
				Toast toast = new Toast(bundle.getString("anchor.bind.desc"));
				toast.show();
			}
		}));
		CustomMenuItem anchorBind = new CustomMenuItem(new HBox(anchorBindCheckBox), true);
		Tooltip tip = new Tooltip(bundle.getString("anchor.bind.title"));
		Tooltip.install(anchorBindCheckBox, tip);
		CustomMenuItem resizeButton = new CustomMenuItem(new HBox(MaterialDesignIcon.ASPECT_RATIO.graphic(),
				new Label(bundle.getString("button.init.size"))), true);
		resizeButton.setOnAction(event -> {
			// Resets canvas pan and zoom to identity, the shared slide container's scale to 1, and
			// each Draggable's own scale to 1.
			canvas.setTranslateX(0.0);
			canvas.setTranslateY(0.0);
			canvas.setScaleX(1.0);
			canvas.setScaleY(1.0);
			PrimaryPresenter.SLIDE_CONTAINER.setScale(1.0, 1.0);

			for (Node node : canvas.getChildren()) {
				if (node instanceof Draggable) {
					Draggable shape = (Draggable) node;
					shape.setScale(1D);
				}
			}
		});

		recordPathCheckBox = new CheckBox(bundle.getString("button.record.path"));
		CustomMenuItem recordPath = new CustomMenuItem(new HBox(recordPathCheckBox), true);

		recordRotateCheckBox = new CheckBox(bundle.getString("button.record.rotate"));
		CustomMenuItem recordRotate = new CustomMenuItem(new HBox(recordRotateCheckBox), true);

		// Unlike the edit menu's style controls, every item here closes the menu when clicked.
		this.getItems().addAll(
				new CustomMenuItem(singleSelectRadio, true),
				new CustomMenuItem(multiSelectRadio, true),
				anchorBind,
				recordPath,
				recordRotate,
				pathRecoveryItem,
				groupItem,
				showButton,
				resizeButton
		);
	}

	/**
	 * Takes the presenter, its slide handler and its canvas.
	 *
	 * @param presenter the presenter owning the canvas
	 */
	public final void setPresenter(final PrimaryPresenter presenter) {
		this.presenter = presenter;
		this.slideHandler = presenter.getSlideHandler();
		this.canvas = presenter.getTheCanvas();
	}

	public final CheckBox getAnchorBindCheckBox() {
		return anchorBindCheckBox;
	}

	public final boolean isMultiSelect() {
		return multiSelect;
	}

	/**
	 * Reads the check box live on each call, so the value reflects the current menu state rather
	 * than a cached copy.
	 */
	public final boolean isRecordPath() {
		return recordPathCheckBox.isSelected();
	}

	public final boolean isRecordRotate() {
		return recordRotateCheckBox.isSelected();
	}
}
