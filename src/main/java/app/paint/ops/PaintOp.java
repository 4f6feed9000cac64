/*
 * Lists the kinds of paint operation, including undo, redo and an init marker.
 */
package app.paint.ops;

public enum PaintOp {
			PATH_MOVE,
			ROTATE,
			FLIP,
			SIZE,
			STROKE,
			FILL,
			DELETE,
			TEXT,
			COMPOSE,			//create composition 
			UNDO,
			REDO,
			INIT				//可以用这个来初始化
			;
}
