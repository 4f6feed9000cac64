package app.paint.ops;

public enum TransformOp {
	ROTATE_COCKWISE,				//节点旋转：水平翻画布方向顺时针
	ROTATE_UNCOCKWISE,				//节点旋转：水平翻画布方向逆时针
	MOVE,							//节点移动
	SHEER,							//节点倾斜
	FLIP_UPDOWN,					//节点翻转：上下反转/垂直翻转
	FLIP_LEFTRIGHT					//节点翻转：前后反转/水平翻转
}
