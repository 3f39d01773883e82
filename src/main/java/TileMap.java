import javax.microedition.lcdui.Graphics;

public final class TileMap {

    public TileMap() {
    }

    public int cellCount(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public int currentFrame() {
        throw new IllegalStateException("unwritten");
    }

    public void draw(int[] p0, int p1, int p2, int p3, boolean p4) {
        throw new IllegalStateException("unwritten");
    }

    public void draw(Graphics p0, int p1, int p2, int p3, int p4, int p5, int p6) {
        throw new IllegalStateException("unwritten");
    }

    public void drawFrame(Graphics p0, int p1, int p2, int p3, int p4, int p5, int p6) {
        throw new IllegalStateException("unwritten");
    }

    public void drawSprite(Graphics p0, int p1, int p2, int p3, int p4, int p5, int p6) {
        throw new IllegalStateException("unwritten");
    }

    public void fill(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public int frameHeightOf(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public short frameWidth(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public int frameWidthOf(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public int getCount(short p0) {
        throw new IllegalStateException("unwritten");
    }

    public void getFrameBounds(int[] p0, int p1, int p2, int p3, int p4) {
        throw new IllegalStateException("unwritten");
    }

    public void getFrameBounds(int[] p0, int p1, int p2, int p3, int p4, int p5) {
        throw new IllegalStateException("unwritten");
    }

    public int getFrameCount() {
        throw new IllegalStateException("unwritten");
    }

    public Object getFrameData(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public int getHeight(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public int getLayerCount() {
        throw new IllegalStateException("unwritten");
    }

    public int getValue(short p0, int p1) {
        throw new IllegalStateException("unwritten");
    }

    public int getValueB(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public Object getValues(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public int getWidth(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public int getX(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public int getY(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public int height(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public void init(int p0, int p1) {
        throw new IllegalStateException("unwritten");
    }

    public void load(byte[] p0, int p1) {
        throw new IllegalStateException("unwritten");
    }

    public void paint(Graphics p0, int p1, int p2, int p3, int p4, int p5, int p6) {
        throw new IllegalStateException("unwritten");
    }

    public void release() {
        throw new IllegalStateException("unwritten");
    }

    public void restoreFrame(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public int rowCount(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public void setCell(int p0, int p1, int p2, int p3) {
        throw new IllegalStateException("unwritten");
    }

    public void setCurrentFrame(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public void setFrames(int p0, int[] p1) {
        throw new IllegalStateException("unwritten");
    }

    public void setImage(Object p0, int p1) {
        throw new IllegalStateException("unwritten");
    }

    public void setValue(int p0, int p1) {
        throw new IllegalStateException("unwritten");
    }

    public void setValues(int p0, int[] p1) {
        throw new IllegalStateException("unwritten");
    }

    public void setView(int p0, int p1, int p2, int p3) {
        throw new IllegalStateException("unwritten");
    }

    public void setVisible(boolean p0) {
        throw new IllegalStateException("unwritten");
    }

    public int tileAt(int p0, int p1) {
        throw new IllegalStateException("unwritten");
    }

    public int tileAtX(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public int tileAtY(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public int valueAt(int p0, int p1) {
        throw new IllegalStateException("unwritten");
    }

    public int width(int p0) {
        throw new IllegalStateException("unwritten");
    }
    public int count;
    public int flags;
    public byte[] rowBytes;
    public int[] rowStart;


    public void drawSprite(int p0, int p1, int p2, int p3, int p4, int p5, int p6) {
        throw new IllegalStateException("unwritten");
    }

    public void getBounds(int[] p0, int p1, int p2, int p3) {
        throw new IllegalStateException("unwritten");
    }

    public void getBounds(int[] p0, int p1, int p2, int p3, boolean p4) {
        throw new IllegalStateException("unwritten");
    }

    public int getFrameX(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public int getFrameY(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public void drawFrameToBuffer(int[] p0, int p1, int p2, short p3, short p4) {
        throw new IllegalStateException("unwritten");
    }

    public void drawSpriteToBuffer(int[] p0, short p1, short p2, short p3, boolean p4) {
        throw new IllegalStateException("unwritten");
    }

    public void finish() {
        throw new IllegalStateException("unwritten");
    }

    public short getFrameCount(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public void loadData(byte[] p0, int p1) {
        throw new IllegalStateException("unwritten");
    }

    public void paintFrame(Graphics p0, int p1, int p2, int p3, int p4, int p5, int p6) {
        throw new IllegalStateException("unwritten");
    }

    public void paintSprite(Graphics p0, short p1, int p2, int p3, int p4, int p5, int p6) {
        throw new IllegalStateException("unwritten");
    }

    public void placeTile(int p0, int p1, int p2, int p3) {
        throw new IllegalStateException("unwritten");
    }

    public void restoreClip(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public int saveClip() {
        throw new IllegalStateException("unwritten");
    }

    public void setLayout(short[] p0) {
        throw new IllegalStateException("unwritten");
    }
    public int layerCount;


    public int getFrameWidth(int p0) {
        throw new IllegalStateException("unwritten");
    }

    public void load(Object p0, int p1) {
        throw new IllegalStateException("unwritten");
    }
}
