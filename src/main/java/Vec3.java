/*
 * Mutable three-component float vector whose operations change it in place; lengths come from
 * Util3D.sqrt on an int, so they are whole numbers.
 */
import com.mascotcapsule.micro3d.v3.Util3D;

public class Vec3
{
	public float x;
	public float y;
	public float z;

	public Vec3()
	{
		x = 0f;
		y = 0f;
		z = 0f;
	}

	public Vec3( float a, float b, float c )
	{
		set( a, b, c );
	}

	public void set( float a, float b, float c )
	{
		x = a;
		y = b;
		z = c;
	}

	public void copy( Vec3 v )
	{
		x = v.x;
		y = v.y;
		z = v.z;
	}

	public void cross( Vec3 v )
	{
		// cross product
		float tx = y * v.z - z * v.y;
		float ty = z * v.x - x * v.z;
		float tz = x * v.y - y * v.x;
		// store result
		x = tx;
		y = ty;
		z = tz;
	}

	public float dot( Vec3 v )
	{
		return x * v.x + y * v.y + z * v.z;
	}

	public void add( Vec3 v )
	{
		x += v.x;
		y += v.y;
		z += v.z;
	}

	public void subtract( Vec3 v )
	{
		x -= v.x;
		y -= v.y;
		z -= v.z;
	}

	public void scale( float k )
	{
		x *= k;
		y *= k;
		z *= k;
	}

	/**
	 * Multiplies by 20 before the integer square root to cut truncation error; a zero vector stays
	 * zero.
	 */
	public void normalizeScaled()
	{
		x *= 20f;
		y *= 20f;
		z *= 20f;
		float l = Util3D.sqrt( ( int )( x * x + y * y + z * z ) );
		if ( l == 0 ) l = 1f;
		x /= l;
		y /= l;
		z /= l;
	}

	/**
	 * Doubles or halves until the squared length lies between 4096 and 10000000, so the int cast
	 * and int root stay accurate; zero stays zero.
	 */
	public void normalize()
	{
		float l = x * x + y * y + z * z;
		if ( l == 0 )
		{
			l = 1f;
		}
		else
		{
			while ( l < 4096 )
			{
				x *= 2;
				y *= 2;
				z *= 2;
				l = x * x + y * y + z * z;
			}
		}
		while ( l > 10000000 )
		{
			x *= 0.5f;
			y *= 0.5f;
			z *= 0.5f;
			l = x * x + y * y + z * z;
		}
		l = (int) Util3D.sqrt( ( int ) l );
		x /= l;
		y /= l;
		z /= l;
	}

	public float length()
	{
		return Util3D.sqrt( ( int )( x * x + y * y + z * z ) );
	}

}
