package app.anchor;

/** Where an anchor sits on its shape. */
public enum AnchorType {
			START,				//起点：直线、路径的起点，矩形的起始角
			END					//终点：直线、路径的终点，矩形的结束角
			;
}
