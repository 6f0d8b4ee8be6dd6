/**
 * A formation enemy: a Sprite with its flight state. fixedX and fixedY are 8.8 fixed point;
 * pathSet and pathIndex point into GameCanvas.flightPaths.
 */
public class Actor extends Sprite {
    int prevX;
    int prevY;
    int fixedX;
    int fixedY;
    int accumulator;
    int turnCount;
    int pathSet;
    int pathIndex;
    int speed;
    int launchCount;
    short savedState;
    int savedCounter;
    int bonusState;
    int angle;
}
