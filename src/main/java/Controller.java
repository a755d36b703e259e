/**
 * Music interface that GameMIDlet uses to play looping tracks by resource id and to turn music on
 * or off.
 */
public abstract interface Controller {
   public abstract void setVolume(int vol);
   public abstract void setEnabled(boolean flag);
   public abstract void play(int soundId, int loops);
   public abstract void stop();
}
