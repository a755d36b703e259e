/*
 * Collision surface for x,y queries. build reads vertex and triangle lists from one resource,
 * derives a plane per triangle, then reads a grid that lists candidate triangles per cell.
 * findFace uses the grid and three edge tests to pick the triangle under a point and stores that
 * point. intersect must follow it to project the stored point onto that triangle's plane for z.
 * Read failures are swallowed, leaving data partly loaded.
 */
import java.io.DataInputStream;

public class Mesh
{
	private int[] vertices;
	/**
	 * Four shorts per face: three vertex offsets premultiplied by 3, then a byte value that
	 * intersect returns; planes uses the same offsets, four floats a, b, c, d per face.
	 */
	private short[] faces;
	private float[] planes;
	private int pointX;
	private int pointY;
	private int gridCols;
	private int gridRows;
	/**
	 * Bounds start at 0, so they always include the origin.
	 */
	private int minX;
	private int maxX;
	private int minY;
	private int maxY;
	private int rangeX;
	private int rangeY;
	private int[][] cellPolygons;

	public void build()
	{
		try
		{
			loadGeometry();
			computePlanes();
			loadGrid();
		}
		catch ( Exception e )
		{}
	}

	private void loadGeometry()
	{
		try
		{
			DataInputStream in = StringTable.openStream( 0x8000001c, "r" );
			short count = in.readShort();
			vertices = new int[count * 3];
			int index = 0;
			while ( index < count * 3 )
			{
				short x = in.readShort();
				short y = in.readShort();
				short z = in.readShort();
				vertices[index++] = x;
				vertices[index++] = y;
				vertices[index++] = z;
				if ( x < minX ) minX = x;
				if ( x > maxX ) maxX = x;
				if ( y < minY ) minY = y;
				if ( y > maxY ) maxY = y;
			}
			rangeX = maxX - minX + 1;
			rangeY = maxY - minY + 1;
			short numFaces = in.readShort();
			faces = new short[numFaces * 4];
			int i = 0;
			for ( int j = 0; j < numFaces; j++ )
			{
				faces[i++] = ( short )( in.readShort() * 3 );
				faces[i++] = ( short )( in.readShort() * 3 );
				faces[i++] = ( short )( in.readShort() * 3 );
				faces[i++] = ( short )( in.readByte() );
			}
			in.close();
		}
		catch ( Exception e )
		{}
	}

	private void computePlanes()
	{
		planes = new float[faces.length];
		Vec3 origin = new Vec3();
		Vec3 edge1 = new Vec3();
		Vec3 edge2 = new Vec3();
		int o1 = 0;
		for ( int o2 = 0; o2 < faces.length; )
		{
			int e1 = faces[o2++];
			int e2 = faces[o2++];
			int e3 = faces[o2++];
			short cnt = faces[o2++];
			float x1 = vertices[e1++];
			float y1 = vertices[e1++];
			float z1 = vertices[e1];
			float x2 = vertices[e2++];
			float y2 = vertices[e2++];
			float z2 = vertices[e2];
			float x3 = vertices[e3++];
			float y3 = vertices[e3++];
			float z3 = vertices[e3];
			origin.set( x1, y1, z1 );
			edge1.set( x2 - x1, y2 - y1, z2 - z1 );
			edge2.set( x3 - x1, y3 - y1, z3 - z1 );
			// The normal is (v2−v1)×(v3−v1), with d = −n·v1 so that n·p + d = 0 on the plane.
			edge1.cross( edge2 );
			edge1.normalize();
			planes[o1++] = edge1.x;
			planes[o1++] = edge1.y;
			planes[o1++] = edge1.z;
			planes[o1++] = -edge1.dot( origin );
		}
	}

	private void loadGrid()
	{
		try
		{
			DataInputStream in = StringTable.openStream( 0x8000001d, "r" );
			gridCols = in.readShort();
			gridRows = in.readShort();
			cellPolygons = new int[gridCols * gridRows][];
			for ( int i = 0; i < gridCols * gridRows; i++ )
			{
				short ints = in.readShort();
				if ( ints > 0 )
				{
					cellPolygons[i] = new int[ints];
					for ( int ci = 0; ci < cellPolygons[i].length; ci++ )
					{
						cellPolygons[i][ci] = in.readShort();
					}
				}
			}
			in.close();
		}
		catch ( Exception e )
		{}
	}

	/**
	 * Maps a point into the grid, e.g. minX −100, rangeX 201 and 10 columns put x = 0 in column
	 * 100*10/201 = 4.
	 */
	private int cellIndex( int dx, int dy )
	{
		dx -= minX;
		dy -= minY;
		dx *= gridCols;
		dx /= rangeX;
		dy *= gridRows;
		dy /= rangeY;
		return dy * gridCols + dx;
	}

	public int findFace( int[] pos )
	{
		int x = pos[0];
		int y = pos[1];
		int[] cell = cellPolygons[cellIndex( x, y )];
		if ( cell == null )
		{
			return -1;
		}
		for ( int face : cell )
		{
			int a = faces[face++];
			int b = faces[face++];
			int xa = vertices[a], ya = vertices[a + 1];
			int xb = vertices[b], yb = vertices[b + 1];
			// Each test requires the point on the non-negative side of one edge, so points on an
			// edge count as inside; the value returned is the face's offset, since face was
			// advanced by 2.
			int sp = ( x - xa ) * ( ya - yb ) + ( y - ya ) * ( xb - xa );
			if ( sp >= 0 )
			{
				int c = faces[face];
				int xc = vertices[c], yc = vertices[c + 1];
				sp = ( x - xb ) * ( yb - yc ) + ( y - yb ) * ( xc - xb );
				if ( sp >= 0 )
				{
					sp = ( x - xc ) * ( yc - vertices[a + 1] ) + ( y - yc ) * ( vertices[a] - xc );
					if ( sp >= 0 )
					{
						pointX = x;
						pointY = y;
						return face - 2;
					}
				}
			}
		}
		return -1;
	}

	public int intersect( int face, int[] pos, float[] nrm )
	{
		int result = -1;
		if ( face != -1 )
		{
			nrm[0] = planes[face++];
			nrm[1] = planes[face++];
			nrm[2] = planes[face++];
			result = faces[face];
			nrm[3] = planes[face++];
			float na = nrm[0], nb = nrm[1], nc = nrm[2];
			// Solves a·x + b·y + c·z + d = 0 for z.
			float z = -( nrm[3] + na * pointX + nb * pointY ) / nc;
			pos[0] = pointX;
			pos[1] = pointY;
			pos[2] = ( int ) z;
		}
		return result;
	}
}
