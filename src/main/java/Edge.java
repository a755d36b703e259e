import java.io.DataInputStream;

public class Edge
{
	private float startX;
	private float startY;
	private float startZ;
	private float endX;
	private float endY;
	private float endZ;
	private Vec3 direction;

	/**
	 * Reads six shorts: start, then end. On a read error the remaining fields stay 0.
	 */
	public Edge( DataInputStream in )
	{
		try
		{
			startX = in.readShort();
			startY = in.readShort();
			startZ = in.readShort();
			endX = in.readShort();
			endY = in.readShort();
			endZ = in.readShort();
			direction = new Vec3( endX - startX, endY - startY, endZ - startZ );
		}
		catch ( Exception e )
		{}
	}

	/**
	 * Replaces `velocity` with the edge direction at the same speed. Moves `landPos` x,y to the
	 * nearest point on the edge line; z is untouched. For example, edge (0,0)→(10,0) moves (4,3) to (4,0).
	 */
	public void projectOntoLine( int[] landPos, Vec3 velocity )
	{
		float v = velocity.length();
		velocity.copy( direction );
		velocity.normalize();
		velocity.scale( v );
		float dx = endX - startX;
		float dy = endY - startY;
		float mag = ( float )Math.sqrt( dx * dx + dy * dy );
		float val = ( landPos[0] - startX ) * ( endX - startX ) + ( landPos[1] - startY ) * ( endY - startY );
		float d = val / ( mag * mag );
		landPos[0] = ( int )( startX + d * dx );
		landPos[1] = ( int )( startY + d * dy );
	}
}
