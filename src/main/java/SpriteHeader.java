import java.io.DataInputStream;

public class SpriteHeader extends Node3D
{
	private int figureIndex;
	private int height;
	private int frame = 0;
	public int type;

	public void readTransform( DataInputStream in )
	{
		super.readTransform( in );
		try
		{
			figureIndex = in.readShort();
			height = in.readShort();
		}
		catch ( Exception e )
		{}
	}

	/**
	 * `slot` is not used; the stored figure index is returned.
	 */
	public int figureIndexFor( int slot )
	{
		return figureIndex;
	}
}
