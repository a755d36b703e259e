import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Contract for a screen hosting the game: activation, softkey options with images, color, and key
 * mapping.
 */
public interface GameScreen2
{
	public abstract void attachGame( GameMIDlet game );

	public abstract void setActive( boolean active );

	public abstract void addOption( Command c, Image img );

	public abstract void removeOption( Command c );

	public abstract void setColor( int color );

	public abstract int getGameAction( int a );
}
