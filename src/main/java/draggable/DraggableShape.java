/*
 * Serves as a base JavaFX pane for shapes on a slide canvas. It turns pointer drags into moves,
 * mirror flips or a pivot choice, snapping each drag point to anchors of the other shapes on the
 * canvas. Each finished edit is reported to the CanvasHandler as a PaintOp. Its style, pivot,
 * rotation and recorded path are written to and read from a DraggableObjectDto. It also builds the
 * transitions that carry a shape from its current state to a later slide's DTO. Static helpers
 * rebuild or animate the whole canvas from a SlideDto, using the shared static scale and the
 * PrimaryPresenter statics.
 */
package draggable;

import com.jalderel.animation.paint.dto.AnchorBindDto;
import com.jalderel.animation.paint.dto.DraggableCompositionDto;
import com.jalderel.animation.paint.dto.DraggableEllipseDto;
import com.jalderel.animation.paint.dto.DraggableFreeDrawDto;
import com.jalderel.animation.paint.dto.DraggableImageDto;
import com.jalderel.animation.paint.dto.DraggableLineDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.DraggableRectangleDto;
import com.jalderel.animation.paint.dto.DraggableTextDto;
import com.jalderel.animation.paint.dto.SlideDto;
import com.jalderel.animation.paint.dto.XYDto;
import com.jalderel.animation.slide.Slide;
import com.jalderel.animation.views.PrimaryPresenter;
import com.gluonhq.charm.glisten.control.Dialog;

import app.anchor.AnchorCircle;
import app.anchor.AnchorHandle;
import app.anchor.AnchorType;
import app.paint.ops.PaintOp;
import app.paint.ops.TransformOp;
import canvas.AnchorController;
import canvas.CanvasHandler;
import canvas.Draggable;
import i18n.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.FillTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.PathTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.StrokeTransition;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Shape;
import javafx.scene.text.Text;
import javafx.scene.transform.Affine;
import javafx.scene.transform.Rotate;
import javafx.util.Duration;
import javafx.util.Pair;

/**
 * Subclasses supply the wrapped node through getNode, the anchor search through alignTo, and group
 * handling through setGroup.
 */
public abstract class DraggableShape extends AnchorPane implements AnchorController, Draggable {

	/**
	 * Drives isEditable, so a shape accepts edits only while it is highlighted.
	 */
	protected SimpleBooleanProperty selectedProperty = new SimpleBooleanProperty(false);
	/**
	 * The node that delete removes from its parent pane.
	 */
	protected DraggableShape linkedNode;
	/**
	 * Handle that marks the center. Rotations turn around its position, and drag snapping moves
	 * it.
	 */
	protected AnchorHandle centerHandle;
	/**
	 * Receives a registerObject call with the shape id and a PaintOp after each finished edit, and
	 * holds the anchor bindings used by writeTo.
	 */
	protected CanvasHandler handler;

	/**
	 * Clears pivot, rotation and recorded path, but keeps style, position and center.
	 */
	@Override
	public void reset() {
		pivot = new XYDto(0, 0);
		rotation = 0;
		recordedPath = new ArrayList<>();
	}

	/**
	 * Bringing the shape to the front on selection keeps it above overlapping shapes while it is
	 * edited.
	 */
	@Override
	public void setHighlighted(boolean selected) {
		if (selected) {
			toFront();
		}
		selectedProperty.set(selected);
	}

	protected void onReady() {

	}

	/**
	 * Chooses the branch dragTo takes and whether finishDrag records a move or asks for a
	 * rotation.
	 */
	protected TransformOp mode = TransformOp.MOVE;

	@Override
	public void setMode(TransformOp model) {
		mode = model;
	}

	/**
	 * Last local point where a move was applied. It is null between drags, so the first event of a
	 * drag only sets the reference point.
	 */
	private Point2D lastPoint = null;
	protected SimpleDoubleProperty centerXProperty = new SimpleDoubleProperty(0);
	protected SimpleDoubleProperty centerYProperty = new SimpleDoubleProperty(0);
	/**
	 * Pivot chosen by dragging in modes other than move, sheer and flip, then saved by writeTo.
	 */
	private XYDto pivot = new XYDto(0, 0);
	/**
	 * Total rotation in degrees. It grows only while the presenter records rotations.
	 */
	private double rotation = 0;
	/**
	 * Centers recorded after each move while path recording is on. They become the DTO path that
	 * buildPathTransition animates along.
	 */
	private List<XYDto> recordedPath = new ArrayList<>();

	@Override
	public final boolean dragTo(double sceneX, double sceneY) {
		boolean result = false;
		// When an anchor of another shape lines up, the drag point is replaced by the snapped
		// point and the center handle is placed there before the mode is applied.
		Pair<Point2D, AnchorCircle> pair = findAlignment(sceneX, sceneY);
		Point2D alignedPoint;
		if ((alignedPoint = pair.getKey()) != null) {
			sceneX = alignedPoint.getX();
			sceneY = alignedPoint.getY();
			Point2D localCoords = getParent().sceneToLocal(sceneX, sceneY);
			centerHandle.setCenterX(localCoords.getX());
			centerHandle.setCenterY(localCoords.getY());
		}

		// Each drag event in a flip mode appends one more mirror transform.
		if (mode.equals(TransformOp.FLIP_UPDOWN)) {
			flip(true);
		} else if (mode.equals(TransformOp.FLIP_LEFTRIGHT)) {
			flip(false);
		} else if (mode.equals(TransformOp.MOVE)
				|| mode.equals(TransformOp.SHEER)) {
			Point2D localPoint = getParent().sceneToLocal(sceneX, sceneY);
			// Coordinates are truncated to ints, so each step is whole units. From last (10,10) to
			// local (15.7,12.2), dx is 5 and dy is 2.
			int localX = (int) localPoint.getX();
			int localY = (int) localPoint.getY();
			if (lastPoint != null) {
				int dx = localX - (int) lastPoint.getX();
				int dy = localY - (int) lastPoint.getY();
				// A move is allowed only if the shape's width plus dx and height plus dy still fit
				// the canvas preferred size, and canMoveBy agrees.
				if (getBoundsInParent().getWidth() + dx <= PrimaryPresenter.THE_CANVAS
						.getPrefWidth()
						&& getBoundsInParent().getHeight() + dy <= PrimaryPresenter.THE_CANVAS
								.getPrefHeight()) {
					if (canMoveBy(dx, dy, localX, localY, false)) {
						moveBy(dx, dy, localX, localY, false);
						// lastPoint changes only after a move succeeds, so rejected steps add up
						// into the next dx and dy.
						lastPoint = new Point2D(localX, localY);
						result = true;
					}
				}
			} else {
				lastPoint = new Point2D(localX, localY);
			}
		} else {
			// Any other mode, such as rotation, uses the drag point as the new pivot in parent
			// coordinates.
			Point2D localCoords = getParent().sceneToLocal(new Point2D(sceneX,
					sceneY));
			pivot.setX(localCoords.getX());
			pivot.setY(localCoords.getY());
			result = true;
		}
		return result;
	}

	/**
	 * Mirrors the node about its center. Up-down maps y to 2 * centerY - y, so with centerY 50 a
	 * point at y 30 lands at 70. Left-right does the same on x.
	 */
	private void flip(boolean updown) {
		if (updown) {
			Affine affine = new Affine(1.0, 0.0, 0.0001, 0.0, -1.0,
					centerYProperty.get() * 2);
			this.getNode().getTransforms().add(affine);
		} else {
			Affine affine = new Affine(-1.0, 0.0, centerXProperty.get() * 2,
					0.0, 1.0, 0.0001);
			this.getNode().getTransforms().add(affine);
		}
		setGroup(null);
		handler.registerObject(getId(), PaintOp.FLIP);

	}

	/**
	 * The pivot case ends a move by saving the path and registering PATH_MOVE, or else opens the
	 * rotation prompt. The other case is a resize and registers SIZE.
	 */
	@Override
	public void finishDrag(boolean isPivot) {
		PrimaryPresenter.PRIMARY_PRESENTER.hideAlign();
		if (isPivot) {

			if (mode.equals(TransformOp.MOVE)
					|| mode.equals(TransformOp.SHEER)) {
				// Clearing lastPoint makes the next drag start fresh instead of measuring from
				// where this one ended.
				lastPoint = null;
				if (PrimaryPresenter.PRIMARY_PRESENTER.isRecordPath()) {
					recordedPath.add(currentXY());
				}
				onMoved();
				handler.registerObject(getId(), PaintOp.PATH_MOVE);
			} else {
				promptRotate();
			}
		} else {
			handler.registerObject(getId(), PaintOp.SIZE);
		}
	}

	protected void onMoved() {

	}

	protected XYDto currentXY() {
		return new XYDto(centerXProperty.get(), centerYProperty.get());
	}

	/**
	 * Switches to outline style. Fill and stroke paint both take the value, and the shape's fill
	 * goes transparent. Text nodes are left unstyled but the values are still stored.
	 */
	@Override
	public void applyStyle(Paint value, double width) {
		stroked = true;
		fillPaint = value;
		strokePaint = value;
		strokeWidth = width;
		if (getNode() instanceof Shape && !(getNode() instanceof Text)) {
			Shape shape = (Shape) getNode();
			shape.setStroke(value);
			shape.setStrokeWidth(width);
			shape.setFill(Color.TRANSPARENT);
		}
		toFront();
		handler.registerObject(getId(), PaintOp.STROKE);
	}

	/**
	 * Switches to filled style. Only the fill paint changes, and the stored stroke paint stays as
	 * it was.
	 */
	@Override
	public void applyFill(Paint value, double width) {
		stroked = false;
		this.fillPaint = value;
		strokeWidth = width;
		if (getNode() instanceof Shape && !(getNode() instanceof Text)) {
			Shape shape = (Shape) getNode();
			shape.setFill(value);
		}
		handler.registerObject(getId(), PaintOp.FILL);
	}

	@Override
	public void delete(AnchorCircle anchor) {
		if (linkedNode.getParent() instanceof AnchorPane) {
			((AnchorPane) linkedNode.getParent()).getChildren().remove(
					linkedNode);
		}
		handler.registerObject(getId(), PaintOp.DELETE);
	}

	/**
	 * Syncs the center handle to the current center before searching, then returns only the anchor
	 * part of the alignment result.
	 */
	@Override
	public AnchorCircle findAnchor(Object o, double newCenterX,
			double newCenterY, double sceneX, double sceneY) {

		centerHandle.setCenterX(centerXProperty.get());
		centerHandle.setCenterY(centerYProperty.get());
		Pair<Point2D, AnchorCircle> pair = findAlignment(sceneX, sceneY);
		return pair.getValue();
	}

	@Override
	public final void bindAnchors(String sourceId, AnchorType sourceType,
			String targetId, AnchorType targetType) {
		handler.bindAnchors(sourceId, sourceType, targetId, targetType);
	}

	// Looks for the closest anchor of another shape lined up with the given
	// scene point on either axis and draws the alignment guide.
	private Pair<Point2D, AnchorCircle> findAlignment(double sceneX,
			double sceneY) {
		// Set once any other shape returns an alignment point, and that decides whether the guide
		// is drawn or hidden.
		boolean aligned = false;
		Point2D alignedPoint = null;
		AnchorCircle alignedCircle = null;

		// Smallest distance so far along the axis that is not snapped. The anchor closest to the
		// pointer along the shared line wins.
		double min = Double.MAX_VALUE;
		double snapx = 0;
		double snapy = 0;
		XYDto nearAnchorDto = null;
		for (Node node : PrimaryPresenter.THE_CANVAS.getChildren()) {
			if (!(node instanceof DraggableShape)) {
				continue;
			}
			DraggableShape dragObj = (DraggableShape) node;
			// The shape itself is skipped so it never snaps to its own anchors.
			if (dragObj.getId().equals(getId())) {
				continue;
			}
			Pair<XYDto, AnchorCircle> alignedPair = dragObj.alignTo(sceneX, sceneY);
			if (alignedPair == null || alignedPair.getKey() == null) {
				continue;
			}
			XYDto near = alignedPair.getKey();
			// A vertical match snaps x. With pointer (100.4, 200) and anchor (100, 250), x is
			// within 1, so snapx is 100 and min is 50.
			if (isNear(sceneX, near.getX())
					&& Math.abs(near.getY() - sceneY) < min) {
				snapx = near.getX();
				snapy = 0;
				alignedCircle = alignedPair.getValue();
				nearAnchorDto = near;
				min = Math.abs(near.getY() - sceneY);
			}
			// A horizontal match snaps y and clears snapx, so when both apply to one anchor, the y
			// snap replaces the x snap.
			if (isNear(sceneY, near.getY())
					&& Math.abs(near.getX() - sceneX) < min) {
				snapy = near.getY();
				snapx = 0;
				alignedCircle = alignedPair.getValue();
				nearAnchorDto = near;
				min = Math.abs(near.getX() - sceneX);
			}
			aligned = true;
		}

		if (!aligned) {
			PrimaryPresenter.PRIMARY_PRESENTER.hideAlign();
		} else {
			PrimaryPresenter.PRIMARY_PRESENTER.alignDraw(sceneX, sceneY,
					nearAnchorDto.getX(), nearAnchorDto.getY());
			// A snap coordinate of zero counts as no snap on that axis, and the pointer value is
			// kept. The example above gives (100, 200).
			alignedPoint = new Point2D(snapx != 0 ? snapx : sceneX, snapy != 0 ? snapy : sceneY);
		}

		return new Pair<>(alignedPoint, alignedCircle);
	}

	/**
	 * Implemented by each subclass to give the point of one of its anchors lined up with the scene
	 * point, and that anchor.
	 */
	abstract Pair<XYDto, AnchorCircle> alignTo(double sceneX, double sceneY);

	@Override
	public final String getLabel() {
		return getId();
	}

	/**
	 * The node bounds are converted to screen space, so callers must pass screen coordinates
	 * despite the parameter name.
	 */
	@Override
	public boolean handleMouse(MouseEvent event, Point2D localCoords) {
		Bounds bound = getNode().getBoundsInParent();
		Node node = getNode();
		Bounds bounds = node.localToScreen(bound);
		return bounds.contains(localCoords);
	}

	@Override
	public final boolean isEditable() {
		return selectedProperty.get();
	}

	/**
	 * Returns at once unless a rotate mode is set. This makes the call from finishDrag a no-op for
	 * other modes.
	 */
	@Override
	public final void promptRotate() {
		boolean cockwise = true;
		if (!mode.equals(TransformOp.ROTATE_COCKWISE)
				&& !mode.equals(TransformOp.ROTATE_UNCOCKWISE)) {
			return;
		}

		String titleText = bundle.getString("button.rotateclockwise.angle");
		if (mode.equals(TransformOp.ROTATE_COCKWISE)) {
			cockwise = true;
		}
		if (mode.equals(TransformOp.ROTATE_UNCOCKWISE)) {
			titleText = bundle.getString("button.rotateanticlockwise.angle");
			cockwise = false;
		}

		final TextField angleField = new TextField();
		final Dialog<Double> dialog = new Dialog<>();
		Label message = new Label(titleText);
		message.setStyle("-fx-font-family: 'Microsoft YaHei'; -fx-font-size: 12pt");
		dialog.setTitle(message);
		dialog.setContent(angleField);
		final Button okButton = new Button(bundle.getString("button.rotate.start"));
		okButton.setOnAction(event -> {
			// Blank input shows the invalid message but keeps the dialog open. A zero result means
			// nothing was entered.
			if (angleField.getText() == null
					|| angleField.getText().trim().equals("")) {
				message.setText(bundle.getString("button.rotate.invalid"));
				dialog.setResult(0.0d);
			} else {
				try {
					double value = Double.parseDouble(angleField.getText());
					dialog.setResult(value);
					dialog.hide();
				} catch (NumberFormatException invalid) {
					message.setText(bundle.getString("button.rotate.invalid"));
					dialog.setResult(0.0d);
					// A parse failure also keeps the dialog open so the user can correct the
					// angle.
					return;
				}
			}
		});

		Button cancelButton = new Button(bundle.getString("dialog.export.cancelbutton"));
		cancelButton.setOnAction(event -> {
			dialog.setResult(0.0d);
			dialog.hide();
		});

		dialog.getButtons().addAll(okButton, cancelButton);
		dialog.setOnShown(event -> angleField.requestFocus());

		Optional<Double> result = dialog.showAndWait();
		// A zero result comes from cancel, blank or invalid input, so a zero rotation is never
		// applied.
		if (result.isPresent() && result.get() != 0.0d) {
			rotateBy(cockwise, result.get());
		}
	}

	/**
	 * The angle is truncated to whole degrees and negated for the other direction. For example,
	 * 45.9 anticlockwise turns by -45 over 0.1 s around the center handle.
	 */
	protected void rotateBy(boolean cockwise, double dAngle) {
		Rotate rotate = new Rotate(0, centerHandle.getCenterX(),
				centerHandle.getCenterY());
		getNode().getTransforms().add(rotate);
		int angle = (int) dAngle;
		if (!cockwise)
			angle = -angle;
		final Timeline timeline = new Timeline(
				new KeyFrame(Duration.seconds(0.1d), new KeyValue(rotate.angleProperty(), angle)));
		final int fAngle = angle;
		timeline.setCycleCount(1);
		// Rotation is added and registered only after the animation ends, so the saved value
		// matches the final angle.
		timeline.setOnFinished(event -> {
			setGroup(null);
			if (PrimaryPresenter.PRIMARY_PRESENTER.isRecordRotate()) {
				rotation += fAngle;
			}
			handler.registerObject(getId(), PaintOp.ROTATE);
		});
		timeline.play();
	}

	/**
	 * Called with null after flips and rotations.
	 */
	protected abstract void setGroup(Group group);

	private boolean stroked = false;
	/**
	 * Fill paint, which also serves as the stroke color after applyStyle. getColor falls back to
	 * blue when it is not a plain Color.
	 */
	private Paint fillPaint = Color.BLUE;

	@Override
	public boolean isStroked() {
		return stroked;
	}

	@Override
	public Color getColor() {
		if (fillPaint instanceof Color) {
			return (Color) fillPaint;
		}
		return Color.BLUE;
	}

	private Paint strokePaint = Color.BLUE;

	private double strokeWidth = 1;

	@Override
	public double getStrokeWidth() {
		return strokeWidth;
	}

	@Override
	public TransformOp getMode() {
		return mode;
	}

	/**
	 * Shared by every shape because it is static. setScale on any one shape changes the scale
	 * given to every shape created later.
	 */
	protected static double scale = 1;

	/**
	 * Copies style, pivot, layout position and center into the DTO.
	 */
	protected final void writeTo(DraggableObjectDto dto) {
		dto.setId(getId());
		dto.setStroke(stroked ? 1 : 0);
		dto.setPaint(fillPaint.toString());
		dto.setStrokePaint(strokePaint.toString());
		dto.setWidth(strokeWidth);

		dto.setPivotX(pivot.getX());
		dto.setPivotY(pivot.getY());

		ArrayList<XYDto> dtoPath = new ArrayList<>();
		// Rotation and recorded path are written only if the shape id is not in an anchor binding.
		// A bound shape saves an empty path and leaves rotate unset.
		if (!AnchorBindDto.isContainedId(handler.getAnchorBindings(), getId())) {
			dto.setRotate(rotation);
			dtoPath.addAll(recordedPath);
		}
		dto.setPaths(dtoPath);

		dto.setPanelX(getLayoutX());
		dto.setPanelY(getLayoutY());

		dto.setCenterMeX(centerXProperty.get());
		dto.setCenterMeY(centerYProperty.get());

	}

	/**
	 * applyStyle always runs first, then applyFill runs when the stroke flag is not 1. Both calls
	 * register paint operations with the handler.
	 */
	protected final void readFrom(DraggableObjectDto dgo) {
		applyStyle(Paint.valueOf(dgo.getStrokePaint()), dgo.getWidth());
		if (dgo.getStroke() != 1) {
			applyFill(Paint.valueOf(dgo.getPaint()), dgo.getWidth());
		}
		XYDto centerDto = dgo.findCenterXYDto();
		if (hasCenter()) {
			centerHandle.setCenterX(centerDto.getX());
			centerHandle.setCenterY(centerDto.getY());
		}

		setLayoutX(dgo.getPanelX());
		setLayoutY(dgo.getPanelY());

		pivot.setX(dgo.getPivotX());
		pivot.setY(dgo.getPivotY());
		rotation = dgo.getRotate();
		if (dgo.getPaths() != null) {
			// Saved points are appended to any path already recorded, not swapped in for it.
			recordedPath.addAll(dgo.getPaths());
		}
	}

	protected boolean hasCenter() {
		return true;
	}

	/**
	 * Collects key values for layout position and stroke width, and a color transition. Path and
	 * rotation animations go in the second pair. Either of those may be null when nothing changes.
	 */
	protected Pair<Pair<List<KeyValue>, List<Transition>>, Pair<PathTransition, Timeline>> buildTransitions(
			DraggableObjectDto dto, Duration time, int subTimes) {
		List<KeyValue> keyValueList = new ArrayList<>();
		List<Transition> transitionList = new ArrayList<>();
		if (dto.getPanelX() != getLayoutX() || dto.getPanelY() != getLayoutY()) {
			keyValueList.add(new KeyValue(layoutXProperty(), dto.getPanelX()));
			keyValueList.add(new KeyValue(layoutYProperty(), dto.getPanelY()));
		}
		if (getNode() instanceof Shape) {
			Shape shape = (Shape) getNode();
			if (shape.getStrokeWidth() != dto.getWidth()) {
				keyValueList.add(new KeyValue(shape.strokeWidthProperty(), dto.getWidth()));
			}
			// The color animation runs only when the current paint is a Color whose string differs
			// from the DTO paint. The stroke branch also targets the DTO paint, not its stroke
			// paint.
			if (!stroked && shape.getFill() != null && !shape.getFill().toString().equals(dto.getPaint()) && shape.getFill() instanceof Color) {
				FillTransition fillTransition = new FillTransition(time, shape);
				fillTransition.setFromValue((Color) shape.getFill());
				fillTransition.setToValue(Color.valueOf(dto.getPaint()));
				fillTransition.setCycleCount(1);
				transitionList.add(fillTransition);
			} else if (stroked
					&& shape.getStroke() != null
					&& !shape.getStroke().toString()
							.equals(dto.getPaint())
					&& shape.getStroke() instanceof Color) {
				StrokeTransition strokeTransition = new StrokeTransition(time, shape);
				strokeTransition.setFromValue((Color) shape.getStroke());
				strokeTransition.setToValue(Color.valueOf(dto.getPaint()));
				strokeTransition.setCycleCount(1);
				transitionList.add(strokeTransition);
			}
		}
		Timeline rotateTransition = buildRotateTimeline(dto, time, subTimes);
		PathTransition pathTransition = buildPathTransition(dto, time, subTimes);
		return new Pair<>(new Pair<>(keyValueList, transitionList), new Pair<>(pathTransition, rotateTransition));
	}

	/**
	 * The path starts at the current center and draws a line to each saved point. If every point
	 * equals the center, null is returned.
	 */
	protected final PathTransition buildPathTransition(DraggableObjectDto dto, Duration time, int subTimes) {
		boolean valid = false;
		if (dto.getPaths().size() > 0) {
			Path path = new Path();
			path.getElements().add(startMove());
			for (XYDto point : dto.getPaths()) {
				if (point.getX() != centerXProperty.get()
						|| point.getY() != centerYProperty.get()) {
					valid = true;
				}
				path.getElements().add(new LineTo(point.getX(), point.getY()));
			}
			if (valid) {

				PathTransition transition = new PathTransition();
				transition.setDuration(scaledTime(time, subTimes));
				transition.setNode(getNode());
				transition.setPath(path);
				transition.setCycleCount(scaledCycles(subTimes));
				transition.setOnFinished(event -> onAnimationEnd(dto));
				return transition;
			}
		}
		return null;
	}

	protected MoveTo startMove() {
		return new MoveTo(centerXProperty.get(), centerYProperty.get());
	}

	protected void onAnimationEnd(DraggableObjectDto dto) {

	}

	/**
	 * Returns null when the node's rotate property already equals the saved angle. Otherwise it
	 * adds a Rotate around the saved pivot and animates it from 0 to that angle.
	 */
	protected final Timeline buildRotateTimeline(DraggableObjectDto dto,
			Duration time, int subTimes) {
		if (getNode().getRotate() == dto.getRotate()) {
			return null;
		}
		Rotate rotate = new Rotate(0, dto.getPivotX(), dto.getPivotY());
		getNode().getTransforms().add(rotate);
		Timeline animation = new Timeline(
				new KeyFrame(scaledTime(time, subTimes), new KeyValue(rotate.angleProperty(),
								dto.getRotate())));
		// Both this and the path transition call onAnimationEnd, so subclasses may see it more
		// than once for one DTO.
		animation.setOnFinished(event -> onAnimationEnd(dto));
		animation.setCycleCount(scaledCycles(subTimes));
		return animation;
	}

	@Override
	public final FadeTransition fadeOut(Duration time) {
		FadeTransition trans = new FadeTransition(time, getNode());
		trans.setFromValue(1.0d);
		trans.setToValue(0.0d);
		return trans;
	}

	@Override
	public final FadeTransition fadeIn(Duration time) {
		FadeTransition trans = new FadeTransition(time, getNode());
		trans.setFromValue(0.0d);
		trans.setToValue(1.0d);
		return trans;
	}

	/**
	 * Every draggable fades out in 0.1 s, then all fade back in over the slide duration. After
	 * that the slide is activated. An empty canvas activates at once.
	 */
	public static void loadSlide(final Slide slide, final AnchorPane TheCanvas,
			SlideDto dto) {
		final List<Node> tobeDeleted = new ArrayList<>();
		final List<Animation> tlsDelete = new ArrayList<>();
		final List<Animation> tlsAdd = new ArrayList<>();
		for (Node node : TheCanvas.getChildren()) {
			if (!(node instanceof Draggable)) {
				continue;
			}
			Draggable dragObj = (Draggable) node;
			tlsDelete.add(dragObj.fadeOut(Duration.seconds(0.1)));
			tlsAdd.add(dragObj.fadeIn(Duration.seconds(dto.getDuration())));
		}

		if (tlsDelete.size() > 0) {
			ParallelTransition ptDelete = new ParallelTransition(
					tlsDelete.toArray(new Animation[0]));
			ptDelete.setCycleCount(1);
			ptDelete.setAutoReverse(false);
			ParallelTransition ptAdd = new ParallelTransition(
					tlsAdd.toArray(new Animation[0]));
			ptAdd.setCycleCount(1);
			ptAdd.setAutoReverse(false);
			SequentialTransition st = new SequentialTransition(ptDelete, ptAdd);
			st.setOnFinished(event -> finishSlide(tobeDeleted, slide,
							TheCanvas, true));
			st.play();
		} else {

			finishSlide(tobeDeleted, slide, TheCanvas, true);
		}
	}

	/**
	 * Shapes whose id is in the DTO get their own animations, and the rest fade out and are
	 * removed at the end. DTO children not yet on the canvas are created and faded in. Everything
	 * runs in parallel with the scroll timeline, and then the slide is deactivated.
	 */
	public static void playScrolledSlide(final Slide slide,
			final AnchorPane TheCanvas, SlideDto dto, Timeline scrollTimeline,
			int subTimes) {
		final List<Animation> tls = new ArrayList<>();
		if (scrollTimeline != null) {
			tls.add(scrollTimeline);
		}
		final List<Node> tobeDeleted = new ArrayList<>();
		for (Node node : TheCanvas.getChildren()) {
			if (!(node instanceof Draggable)) {
				continue;
			}
			Draggable dragObj = (Draggable) node;
			boolean existes = false;
			for (DraggableObjectDto childDto : dto.getChildren()) {
				if (!childDto.getId().equals(dragObj.getLabel())) {
					continue;
				}
				existes = true;
				tls.addAll(dragObj.createAnimations(childDto,
						Duration.seconds(dto.getDuration()), subTimes));
				break;
			}

			if (!existes) {
				tls.add(dragObj.fadeOut(Duration.seconds(dto.getDuration())));
				tobeDeleted.add(node);
			}
		}

		for (DraggableObjectDto dod : dto.getChildren()) {
			boolean existes = false;
			for (Node node : TheCanvas.getChildren()) {
				if (!(node instanceof Draggable)) {
					continue;
				}
				Draggable dragObj = (Draggable) node;
				if (!dod.getId().equals(dragObj.getLabel())) {
					continue;
				}
				existes = true;
				break;
			}

			// New nodes are added only after the inner scan ends, so the canvas list is not
			// changed during iteration.
			if (!existes) {
				Draggable newNode = createNodeWithId(slide.getHandler(),
						TheCanvas, dod);
				assert newNode != null;
				tls.add(newNode.fadeIn(Duration.seconds(dto.getDuration())));
			}
		}

		if (tls.size() > 0) {
			final ParallelTransition pt = new ParallelTransition(tls.toArray(new Animation[0]));
			pt.setCycleCount(1);
			pt.setAutoReverse(false);
			pt.setOnFinished(event -> finishSlide(tobeDeleted, slide, TheCanvas,
					false));
			pt.play();
		} else {
			finishSlide(tobeDeleted, slide, TheCanvas, false);
		}
	}

	/**
	 * Removes the faded-out nodes before switching state. first true activates the slide, and
	 * false deactivates it.
	 */
	private static void finishSlide(List<Node> tobeDeleted, Slide slide,
			AnchorPane TheCanvas, boolean first) {
		for (Node node : tobeDeleted) {
			TheCanvas.getChildren().remove(node);
		}
		if (first) {
			slide.activate();
			return;
		}
		slide.deactivate();

	}

	/**
	 * Rebuilds all draggables from the DTO and maps each id to its node, including members of
	 * shape groups. Stored anchor bindings are then reapplied. A binding is skipped if either node
	 * or the target anchor is missing.
	 */
	public static void restoreShapes(CanvasHandler handler,
			AnchorPane TheCanvas, SlideDto dto) {
		Map<String, Draggable> id2Node = new HashMap<>();
		TheCanvas.getChildren().removeIf(node -> node instanceof Draggable);
		for (DraggableObjectDto child : dto.getChildren()) {
			Draggable dgo = createNodeWithId(handler, TheCanvas, child);
			if (dgo == null) {
				continue;
			}
			id2Node.put(dgo.getLabel(), dgo);
			if (dgo instanceof ShapeGroup) {
				id2Node.putAll(((ShapeGroup) dgo).getChildNodes());
			}
		}

		for (AnchorBindDto binding : handler.getAnchorBindings()) {
			Draggable source = id2Node.get(binding.getSourceId());
			Draggable target = id2Node.get(binding.getTargetId());
			if (source == null || target == null) {
				continue;
			}
			AnchorCircle targetAnchor = target.getAnchor(binding.getTargetType());
			if (targetAnchor == null) {
				continue;
			}
			source.setAnchor(binding.getSourceType(), targetAnchor);
		}

	}

	/**
	 * Used when restoring, so the node takes the DTO id and bindings can find it by that id.
	 */
	private static Draggable createNodeWithId(CanvasHandler handler,
			AnchorPane TheCanvas, DraggableObjectDto child) {
		Draggable node = instantiate(handler, TheCanvas, child);
		if (node != null) {
			((Node) node).setId(child.getId());
		}
		return node;
	}

	/**
	 * Used for new copies. The id is not taken from the DTO, and the node is moved by 10 in each
	 * direction from the source position.
	 */
	public static Draggable createNode(CanvasHandler handler,
			AnchorPane TheCanvas, DraggableObjectDto child) {
		Draggable node = instantiate(handler, TheCanvas, child);
		if (node != null) {
			node.moveBy(10, 10, 0, 0, true);
		}
		return node;
	}

	/**
	 * The first DTO type that matches chooses the factory. Unknown types, a null from a factory,
	 * or any exception give null, and no node is added to the canvas.
	 */
	private static Draggable instantiate(CanvasHandler handler,
			AnchorPane TheCanvas, DraggableObjectDto child) {
		Draggable node;
		try {
			node = null;
			if (child instanceof DraggableCompositionDto) {
				node = ShapeGroup.create(handler, (DraggableCompositionDto) child);
			} else if (child instanceof DraggableTextDto) {
				node = DraggableText.create(handler, (DraggableTextDto) child);
			} else if (child instanceof DraggableEllipseDto) {
				node = DraggableEllipse.create(handler, (DraggableEllipseDto) child);
			} else if (child instanceof DraggableFreeDrawDto) {
				node = AnchorLink.create(handler, (DraggableFreeDrawDto) child);
			} else if (child instanceof DraggableLineDto) {
				node = DraggableLine.create(handler, (DraggableLineDto) child);
			} else if (child instanceof DraggableRectangleDto) {
				node = DraggableRect.create(handler, (DraggableRectangleDto) child);
			} else if (child instanceof DraggableImageDto) {
				node = DraggableImage.create(handler, (DraggableImageDto) child);
			}
			if (node == null) {
				return null;
			}
			// The shared scale is applied before the node joins the canvas.
			node.setScale(scale);
			TheCanvas.getChildren().add((Node) node);
		} catch (Exception exception) {
			exception.printStackTrace();
			node = null;
		}
		return node;
	}

	/**
	 * Returns the source point itself, not the target, when either axis is within 1 unit.
	 * Otherwise it returns null.
	 */
	protected final XYDto alignPoint(Point2D source, Double targetX, Double targetY) {
		double sourceX = source.getX();
		double sourceY = source.getY();
		if (isNear(sourceX, targetX)) {
			return new XYDto(sourceX, sourceY);
		}
		if (isNear(sourceY, targetY)) {
			return new XYDto(sourceX, sourceY);
		}
		return null;
	}

	/**
	 * The threshold is strict. A gap of 0.99 counts as near, but 1.0 does not.
	 */
	protected static boolean isNear(double source, double target) {
		if (Math.abs(source - target) < 1.0D) {
			return true;
		}
		return false;
	}

	@Override
	public void setScale(double value) {
		scale = value;
		// The handle radius is ten times the scale, so 1.5 gives 15.
		centerHandle.setRadius(value * 10);
	}

	/**
	 * Inside a Group the duration is split over sub-steps. For example, 2 s with subTimes 4 gives
	 * 0.5 s, and scaledCycles then repeats it 4 times.
	 */
	protected final Duration scaledTime(Duration time, int subTimes) {
		if (getParent() != null && getParent() instanceof Group) {
			return time.divide(subTimes);
		}
		return time;
	}

	protected final int scaledCycles(int subTimes) {
		if (getParent() != null && getParent() instanceof Group) {
			return subTimes;
		}
		return 1;
	}

	/**
	 * Supplies the localized dialog strings used by promptRotate.
	 */
	ResourceBundle bundle = Messages.getBundle();

}
