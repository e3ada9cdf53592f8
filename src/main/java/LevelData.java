/*
 * Reads one block of level data from a stream, with a leading mode byte choosing the layout. Mode
 * 0 fills a column-major tile grid, mode 1 builds the spawn list of Tower objects, and mode 2
 * fills a column-major id grid. Each mode writes only its own fields, but modes 0 and 2 both set
 * columns and rows, so the later call's dimensions remain.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class LevelData {
    private byte mode = (byte) 0;
    public short flags = (short) 0;
    public short[] headerValues = null;
    public short columns = (short) 0;
    public short rows = (short) 0;
    public short[][] tiles = null;
    public byte[][] tileFlags;
    public Tower[] spawns;
    private short spawnCount;
    public int[][] ids;

    public final void load(DataInputStream stream) throws IOException {
        this.mode = stream.readByte();
        switch (this.mode) {
            case (byte) 0:
                this.columns = stream.readShort();
                this.rows = stream.readShort();
                // Two header shorts are read and discarded to keep the stream aligned.
                stream.readShort();
                stream.readShort();
                this.tiles = new short[this.columns][this.rows];
                this.tileFlags = new byte[this.columns][this.rows];
                // Cells come column by column, each as a tile short followed by its flag byte.
                for (int col = 0; col < this.columns; col++) {
                    for (int row = 0; row < this.rows; row++) {
                        this.tiles[col][row] = stream.readShort();
                        this.tileFlags[col][row] = stream.readByte();
                    }
                }
                return;
            case (byte) 1:
                this.spawnCount = stream.readShort();
                this.spawns = new Tower[this.spawnCount];
                for (int i = 0; i < this.spawnCount; i++) {
                    short type = stream.readShort();
                    short x;
                    short y;
                    if (type == (short) 0) {
                        this.spawns[i] = new Tower(false);
                        short towerType = stream.readShort();
                        short towerX;
                        // Below 50 the value is a stage index, followed by orientation and
                        // position. From 50 up the entry is rebuilt as Tower(true) and matched
                        // against a rule table: below 80 on column 14 of the main table, otherwise
                        // on column 7 of the alternate table.
                        if (towerType < (short) 50) {
                            Tower tower = this.spawns[i];
                            short flags = stream.readShort();
                            x = stream.readShort();
                            y = stream.readShort();
                            tower.stageIndex = towerType;
                            tower.orientation = flags;
                            tower.x = x;
                            tower.y = y;
                        } else {
                            this.spawns[i] = new Tower(true);
                            x = stream.readShort();
                            y = stream.readShort();
                            towerX = stream.readShort();
                            if (towerType < (short) 80) {
                                this.spawns[i].kind = (byte) 0;
                                // place is called once for every row whose column matches.
                                for (byte j = (byte) 0; j < Tower.ruleTable.length; j = (byte) (j + 1)) {
                                    if (Tower.ruleTable[j][14] == towerType) {
                                        this.spawns[i].place((short) j, x, y, towerX);
                                    }
                                }
                            } else {
                                this.spawns[i].kind = (byte) 1;
                                for (byte j = (byte) 0; j < Tower.altRuleTable.length; j = (byte) (j + 1)) {
                                    if (Tower.altRuleTable[j][7] == towerType) {
                                        this.spawns[i].place((short) j, x, y, towerX);
                                    }
                                }
                            }
                        }
                    }
                }
                return;
            case (byte) 2:
                this.columns = stream.readShort();
                this.rows = stream.readShort();
                stream.readShort();
                stream.readShort();
                stream.readShort();
                stream.readShort();
                this.ids = new int[this.columns][this.rows];
                for (int col = 0; col < this.columns; col++) {
                    for (int row = 0; row < this.rows; row++) {
                        // Each id is reduced by one and narrowed to a byte, so a file value of 1
                        // becomes 0 and a 0 becomes -1.
                        this.ids[col][row] = (byte) (stream.readShort() - 1);
                    }
                }
                return;
            default:
                return;
        }
    }
}
