import java.io.DataInputStream;

public class SpriteHeader extends Node3D
{
	private int width;
	private int height;
	private int frame = 0;
	public int priority;

	public void readTransform( DataInputStream in )
	{
		super.readTransform( in );
		try
		{
			width = in.readShort();
			height = in.readShort();
		}
		catch ( Exception e )
		{}
	}

	/**
	 * `gridBits` is not used; the stored width is returned.
	 */
	public int getWidth( int gridBits )
	{
		return width;
	}
}
