package draggable;

import com.jalderel.animation.paint.dto.DraggableCompositionDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.SlideDto;
import com.jalderel.animation.paint.dto.XYDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.anchor.AnchorCircle;
import app.anchor.AnchorHandle;
import canvas.CanvasHandler;
import canvas.Draggable;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PathTransition;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.transform.Translate;
import javafx.util.Duration;
import javafx.util.Pair;

/** A group of shapes moved, turned, saved and played as one. */
public final class ShapeGroup extends DraggableShape {

    private final Group group = new Group();
    private final List<DraggableShape> members = new ArrayList<>();

    /**
     * Constructor for the class.
     *
     * @param handler the canvas handler
     * @param members the shapes to group (as nodes or as draggables): they are moved off their parent into the group
     * @param x the x-coordinate of the group in its parent
     * @param y the y-coordinate of the group in its parent
     */
    public ShapeGroup(final CanvasHandler handler, final List<?> members, final double x, final double y) {
        super();
        this.handler = handler;
        List<Observable> shapeBounds = new ArrayList<>();
        for (Object member : members) {
            // Every member must be a DraggableShape. Anything else throws here.
            DraggableShape shape = (DraggableShape) member;
            shape.setHighlighted(false);
            this.members.add(shape);
            shapeBounds.add(shape.getNode().boundsInParentProperty());
        }
        // Adding the members to the group takes them off their former parent.
        group.getChildren().addAll(this.members);

        // The centre is recomputed whenever the bounds of any member's node change.
        Observable[] dependencies = shapeBounds.toArray(new Observable[0]);
        centerXProperty.bind(Bindings.createDoubleBinding(() -> bounds().getCenterX(), dependencies));
        centerYProperty.bind(Bindings.createDoubleBinding(() -> bounds().getCenterY(), dependencies));

        // The handle is placed at the centre as it is now. placeHandle moves it after later
        // changes.
        this.centerHandle = new AnchorHandle(this, Color.LIGHTYELLOW, centerXProperty.get(), centerYProperty.get());
        this.centerHandle.visibleProperty().bind(selectedProperty);
        getChildren().addAll(group, centerHandle);

        setLayoutX(x);
        setLayoutY(y);

        this.linkedNode = this;
        this.setId(UUID.randomUUID().toString());
    }

    // The box around the members' shapes in the group. Not the group's own bounds: those of
    // the members' panes reach back to the origin.
    private Bounds bounds() {
        // An empty group gives a zero box at the origin, so its centre is (0, 0).
        if (members.isEmpty()) {
            return new BoundingBox(0, 0, 0, 0);
        }
        // The minimums start at the largest double so the first member sets them. The maximums
        // start at -Double.MAX_VALUE, not Double.MIN_VALUE, because MIN_VALUE is the smallest
        // positive double.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (DraggableShape member : members) {
            // A nested group gives its own members' box, found recursively. localToParent maps
            // each box from the member's pane into the group.
            Bounds shape = member.localToParent(member instanceof ShapeGroup
                    ? ((ShapeGroup) member).bounds() : member.getNode().getBoundsInParent());
            minX = Math.min(minX, shape.getMinX());
            minY = Math.min(minY, shape.getMinY());
            maxX = Math.max(maxX, shape.getMaxX());
            maxY = Math.max(maxY, shape.getMaxY());
        }
        // For example, members spanning x 10..30 and x 50..70 give a box at 10 that is 60 wide,
        // with centre x 40.
        return new BoundingBox(minX, minY, maxX - minX, maxY - minY);
    }

    /** @return a copy of the member list */
    public List<Node> getMembers() {
        // Changing the returned list does not change the group.
        return new ArrayList<>(members);
    }

    public void setMembersVisible(boolean visible) {
        for (DraggableShape member : members) {
            member.setVisible(visible);
        }
    }

    /** @return the members, and the members of member groups, by id */
    public Map<String, Draggable> getChildNodes() {
        // Keys are the members' labels. A later entry with the same label replaces the earlier
        // one, and a nested group's entries are put after the group's own.
        Map<String, Draggable> nodes = new HashMap<>();
        for (DraggableShape member : members) {
            nodes.put(member.getLabel(), member);
            if (member instanceof ShapeGroup) {
                nodes.putAll(((ShapeGroup) member).getChildNodes());
            }
        }
        return nodes;
    }

    /** Puts the members back in the group's parent, in the group's place, and removes the group. */
    public void ungroup() {
        // The parent must be a Pane, and a group without a parent throws here. The index is read
        // before the removal, so the members take the group's place in their own order.
        Pane parent = (Pane) getParent();
        int index = parent.getChildren().indexOf(this);
        parent.getChildren().remove(this);
        parent.getChildren().addAll(index, members);
    }

    @Override
    public Node getNode() {
        return group;
    }

    @Override
    public boolean handleMouse(MouseEvent event, Point2D localCoords) {
        // Members are asked in member order, and the first that handles the event ends the search.
        for (DraggableShape member : members) {
            if (member.handleMouse(event, localCoords)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public AnchorCircle getAnchor(String type) {
        // A group has no anchors, so setAnchor below does nothing.
        return null;
    }

    @Override
    public void setAnchor(String type, AnchorCircle anchor) {
    }

    //////////////// Saving /////////////////

    @Override
    public DraggableObjectDto toDto() {
        // There is one record per member, in member order. writeTo then adds the group's own
        // fields.
        List<DraggableObjectDto> records = new ArrayList<>();
        for (DraggableShape member : members) {
            records.add(member.toDto());
        }
        DraggableCompositionDto dto = new DraggableCompositionDto(records);
        writeTo(dto);
        return dto;
    }

    ///////////////// Animation ////////////////

    // The members with their records in the given record of the group.
    private Map<DraggableShape, DraggableObjectDto> recordsIn(DraggableObjectDto dto) {
        // The LinkedHashMap keeps member order. A member is matched to its record by id, and a
        // member without a record is left out. The record must be a DraggableCompositionDto, or
        // the cast throws.
        Map<DraggableShape, DraggableObjectDto> records = new LinkedHashMap<>();
        for (DraggableShape member : members) {
            for (DraggableObjectDto record : ((DraggableCompositionDto) dto).getMembers()) {
                if (record.getId().equals(member.getId())) {
                    records.put(member, record);
                }
            }
        }
        return records;
    }

    @Override
    public List<Animation> createAnimations(DraggableObjectDto dto, Duration time, int subTimes) {
        List<Animation> animations = new ArrayList<>();

        // A record of another kind gives no animations.
        if (!(dto instanceof DraggableCompositionDto)) {
            return animations;
        }

        Pair<Pair<List<KeyValue>, List<Transition>>, Pair<PathTransition, Timeline>> base = buildTransitions(dto, time, subTimes);
        List<KeyValue> keyValueList = base.getKey().getKey();
        PathTransition pathTransition = base.getValue().getKey();
        Timeline rotateTransition = base.getValue().getValue();

        // the group's path or rotation is used instead of the members' own animations,
        // and the members take their records when it ends
        if (pathTransition != null) {
            // the path carries the group's layout centre: shift the group so that it carries the members' centre
            Bounds layout = group.getLayoutBounds();
            // For example, a layout centre of (100, 80) and a members' centre of (120, 90) give
            // Translate(-20, -10). settle removes it when the animation ends.
            group.getTransforms().add(new Translate(layout.getCenterX() - centerXProperty.get(),
                    layout.getCenterY() - centerYProperty.get()));
            animations.add(pathTransition);
        } else if (rotateTransition != null) {
            animations.add(rotateTransition);
        } else {
            // Members play their own records only when the group has neither a path nor a
            // rotation.
            recordsIn(dto).forEach((member, record) -> animations.addAll(member.createAnimations(record, time, subTimes)));
        }

        if (keyValueList.size() > 0) {
            Timeline animation = new Timeline(new KeyFrame(scaledTime(time, subTimes), keyValueList.toArray(new KeyValue[0])));
            animation.setCycleCount(scaledCycles(subTimes));
            animations.add(animation);
        }

        return animations;
    }

    @Override
    protected void onAnimationEnd(DraggableObjectDto dto) {
        // The group's transforms are cleared before the members settle. The handle is placed last,
        // since the members' moves change the centre.
        super.onAnimationEnd(dto);

        if (dto instanceof DraggableCompositionDto) {
            settle();
            recordsIn(dto).forEach((member, record) -> member.onAnimationEnd(record));
            placeHandle();
        }
    }

    private void settle() {
        // This also removes the path shift added in createAnimations.
        group.setTranslateX(0);
        group.setTranslateY(0);
        group.getTransforms().clear();
    }

    private void placeHandle() {
        centerHandle.setCenterX(centerXProperty.get());
        centerHandle.setCenterY(centerYProperty.get());
    }

    @Override
    protected void setGroup(Group outer) {
        // the group's transforms (after those of an outer group) go into its members' shapes
        if (outer != null) {
            // The members must read the group's transform before settle clears it. Otherwise they
            // would bake in nothing and jump back.
            group.getTransforms().add(0, outer.getLocalToParentTransform());
        }
        for (DraggableShape member : members) {
            member.setGroup(group);
        }
        settle();
        // The centre changes as the members take the transform, so the handle is moved after them.
        placeHandle();
    }

    //////////////// Loading/importing //////////

    /**
     * Create a group from a data transfer object.
     *
     * @param handler the common interface of working canvas handler
     * @param dto     the data transfer object describing the group
     * @return the created group
     */
    public static ShapeGroup create(final CanvasHandler handler, final DraggableCompositionDto dto) {
        // the members are rebuilt as the shapes of a slide are, keeping their ids
        AnchorPane holder = new AnchorPane();
        // The members are given as the children of a slide record, so restoreShapes fills holder
        // with them.
        SlideDto members = new SlideDto();
        members.setChildren(dto.getMembers());
        restoreShapes(handler, holder, members);

        // The list is copied because the constructor moves each member out of holder, which
        // changes holder's children during the walk.
        ShapeGroup shapeGroup = new ShapeGroup(handler, new ArrayList<>(holder.getChildren()), dto.getPanelX(), dto.getPanelY());
        // The group's own fields are read from the record after the members are in place.
        shapeGroup.readFrom(dto);
        return shapeGroup;
    }

    @Override
    public void moveBy(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite) {
        for (DraggableShape member : members) {
            member.moveBy(changeX, changeY, newCenterX, newCenterY, composite);
        }
        // The handle follows the members' new centre.
        placeHandle();
    }

    @Override
    public boolean canMoveBy(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite) {
        // One member that cannot move stops the whole group.
        for (DraggableShape member : members) {
            if (!member.canMoveBy(changeX, changeY, newCenterX, newCenterY, composite)) {
                return false;
            }
        }
        return true;
    }

    @Override
    Pair<XYDto, AnchorCircle> alignTo(double sceneX, double sceneY) {
        // The first member that aligns wins.
        for (DraggableShape member : members) {
            Pair<XYDto, AnchorCircle> pair = member.alignTo(sceneX, sceneY);
            if (pair != null) {
                return pair;
            }
        }
        return null;
    }
}
