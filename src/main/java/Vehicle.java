/** Position, angle and power of a table object. The power is kept
 *  between 9 and 200. */
public class Vehicle {
    public int posX;
    public int posY;
    public int leftX;
    public int leftY;
    public int rightX;
    public int rightY;
    private int angle;
    public int power;
    public int level;
    public int phase;
    /**
     * Starts true, is set when lowerPower clamps at 9 and is cleared when raisePower clamps at
     * 200.
     */
    public boolean atLimit;
    public static int[] bufferA = new int[32];
    public static int[] bufferB = new int[32];
    public static int tickCount;
    public static int frameCount;

    public Vehicle(PoolGame game) {
        level = 1;
        phase = 0;
        atLimit = true;
        posX = 0;
        posY = 0;
        leftX = 0;
        leftY = 0;
        rightX = 0;
        rightY = 0;
        angle = 0;
        power = 200;
    }

    public void setPosX(int value) {
        posX = value;
    }

    public void setPosY(int value) {
        posY = value;
    }

    public void setAngle(int angle) {
        // Only one full turn, four times quarterAngle, is added or removed, so an input within one
        // turn of the range ends in it; for example -1 becomes one less than a full turn.
        if (angle < 0) {
            angle += PoolGame.quarterAngle * 4;
        }
        if (angle >= PoolGame.quarterAngle * 4) {
            angle -= PoolGame.quarterAngle * 4;
        }
        this.angle = angle;
    }

    public int getAngle() {
        return angle;
    }

    public void place(int phase, int x, int y) {
        // place resets the position before computeCorners shifts it, so calling computeCorners on
        // its own moves the point a second time.
        this.phase = phase;
        posX = x;
        posY = y;
        computeCorners();
    }

    public void computeCorners() {
        // Both side points are offset from the unshifted position along (-dirY, -dirX), scaled by
        // (64 + phase)/128 and (96 + phase)/128. With phase 0 and dirY = -128, leftX lands 64
        // units past posX. The arithmetic shift rounds negative results down.
        leftX = (64 + phase) * -PoolGame.dirY;
        leftY = (64 + phase) * -PoolGame.dirX;
        leftX >>= 7;
        leftY >>= 7;
        leftX += posX;
        leftY += posY;
        rightX = (96 + phase) * -PoolGame.dirY;
        rightY = (96 + phase) * -PoolGame.dirX;
        rightX >>= 7;
        rightY >>= 7;
        rightX += posX;
        rightY += posY;
        posX += (8 + phase) * -PoolGame.dirY >> 7;
        posY += (8 + phase) * -PoolGame.dirX >> 7;
    }

    public int getPower() {
        return power;
    }

    /**
     * Unlike raisePower and lowerPower, this leaves atLimit unchanged.
     */
    public void setPower(int power) {
        // Clamps any input into 9..200, so setPower(0) gives 9 and setPower(250) gives 200.
        this.power = power;
        if (this.power > 200) {
            this.power = 200;
        } else if (this.power < 9) {
            this.power = 9;
        }
    }

    /**
     * Reaching the top clears atLimit; lowerPower sets it at the bottom.
     */
    public void raisePower(int amount) {
        power += amount;
        if (power > 200) {
            power = 200;
            atLimit = false;
        }
    }

    public void lowerPower(int amount) {
        power -= amount;
        if (power < 9) {
            power = 9;
            atLimit = true;
        }
    }
}
