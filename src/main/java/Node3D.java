/*
 * Positioned, oriented node for MascotCapsule micro3d scenes, built around an AffineTrans whose
 * translation column mirrors posX, posY and posZ. Its 3x3 part is set from a quaternion or by
 * aiming at another node. It can also load a list of integer triplets from a stream, then return
 * one, interpolate between neighbours or move the node onto one. readIndices closes the stream it
 * reads, so it must be the last read from that stream.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;

public class Node3D {
  /**
   * Translation lives in m03/m13/m23 and rotation in m00..m22; setPosition and setRotation each
   * write only their own part.
   */
  protected AffineTrans transform = new AffineTrans();
  private Node3D parent;
  private Vector3D upVector;
  private Vector3D direction;
  private Vector3D eyePosition;
  /**
   * Flat array with three ints per entry. It is null until readIndices succeeds, and every reader
   * falls back to zeros while it is null.
   */
  private int[] triangleIndices;
  protected int posX;
  protected int posY;
  protected int posZ;

  public Node3D() {
    transform.setIdentity();
    parent = null;
    upVector = new Vector3D();
    direction = new Vector3D();
    eyePosition = new Vector3D();
  }

  public void setPosition(int x, int y, int z) {
    posX = x;
    posY = y;
    posZ = z;
    transform.m03 = x;
    transform.m13 = y;
    transform.m23 = z;
  }

  protected AffineTrans getTransform() {
    return transform;
  }

  public void lookAt(Node3D target, int upX, int upY, int upZ) {
    parent = target;
    upVector.set(upX, upY, upZ);
    // lookAt rebuilds the transform from the stored position, a unit direction toward the target
    // and the up vector, replacing any rotation set by setRotation.
    eyePosition.set(posX, posY, posZ);
    direction.set(target.posX - posX, target.posY - posY, target.posZ - posZ);
    direction.unit();
    transform.lookAt(eyePosition, direction, upVector);
  }

  public void setRotation(int qx, int qy, int qz, int qw) {
    // Unit quaternion to rotation matrix in fixed point, where 4096 is 1.0 and each product is
    // shifted right by 12 to stay in that scale. The identity quaternion (0, 0, 0, 4096) makes
    // every product 0, leaving 4096 on the diagonal and 0 elsewhere.
    int x2 = qx + qx;
    int y2 = qy + qy;
    int z2 = qz + qz;
    int wx = x2 * qw >> 12;
    int wy = y2 * qw >> 12;
    int wz = z2 * qw >> 12;
    int xx = x2 * qx >> 12;
    int xy = y2 * qx >> 12;
    int xz = z2 * qx >> 12;
    int yy = y2 * qy >> 12;
    int yz = z2 * qy >> 12;
    int zz = z2 * qz >> 12;
    transform.m00 = 4096 - (yy + zz);
    transform.m01 = xy - wz;
    transform.m02 = xz + wy;
    transform.m10 = xy + wz;
    transform.m11 = 4096 - (xx + zz);
    transform.m12 = yz - wx;
    transform.m20 = xz - wy;
    transform.m21 = yz + wx;
    transform.m22 = 4096 - (xx + yy);
  }

  public int distanceTo(Node3D other) {
    int dx = other.posX - posX;
    int dy = other.posY - posY;
    int dz = other.posZ - posZ;
    // Integer square root of the squared distance: offsets 3, 4, 0 give 5. The sum is an int, so
    // very large offsets overflow before the root is taken.
    return Util3D.sqrt(dx * dx + dy * dy + dz * dz);
  }

  /**
   * Same as distanceTo but ignores Z, measuring only in the X-Y plane.
   */
  public int planarDistanceTo(Node3D other) {
    int dx = other.posX - posX;
    int dy = other.posY - posY;
    return Util3D.sqrt(dx * dx + dy * dy);
  }
  
  public void readTransform(DataInputStream stream) {
    try {
      // Reads three shorts of position, then four of quaternion (14 bytes). The arguments are read
      // before each setter runs, so a read error skips whichever setter had not yet been called.
      setPosition(stream.readShort(), stream.readShort(), stream.readShort());
      setRotation(stream.readShort(), stream.readShort(), stream.readShort(), stream.readShort());
    } catch (Exception e) { }
  }

  public void readIndices(DataInputStream stream) {
    try {
      // The first short is a triplet count, so the array holds count*3 shorts. A negative count
      // throws and is swallowed, leaving the previous array in place.
      triangleIndices = new int[stream.readShort() * 3];
      for (int i = 0; i < triangleIndices.length; i++) {
	triangleIndices[i] = stream.readShort();
      }
      stream.close();
    } catch (Exception e) { }
  }

  public int getTriangleCount() {
    if (triangleIndices != null) {
      return triangleIndices.length / 3;
    }
    return 0;
  }

  public void getTriangle(int indexTriplet, int[] indices) {
    if (triangleIndices != null) {
      int offset = indexTriplet * 3;
      // Out-of-range indices clamp to the first or last triplet; the array must hold at least one
      // triplet.
      if (offset < 0) {
	offset = 0;
      } else if (offset >= triangleIndices.length) {
	offset = triangleIndices.length - 3;
      }
      indices[0] = triangleIndices[offset++];
      indices[1] = triangleIndices[offset++];
      indices[2] = triangleIndices[offset];
    } else {
      indices[0] = 0;
      indices[1] = 0;
      indices[2] = 0;
    }
  }

  public void interpolateTriangle(int indexTriplet, float factor, int[] indices) {
    if (triangleIndices != null) {
      int offset = indexTriplet * 3;
      if (offset < 0) {
	// Clamps so that both this triplet and the next one exist, then blends each component
	// linearly: factor 0.5 between (0, 10, 20) and (10, 30, 20) gives (5, 20, 20), truncated by
	// the int cast.
	offset = 0;
      } else if (offset > triangleIndices.length - 6) {
	offset = triangleIndices.length - 6;
      }
      int next = offset + 3;
      float x0 = triangleIndices[offset++];
      float dx = (triangleIndices[next++] - x0) * factor;
      float y0 = triangleIndices[offset++];
      float dy = (triangleIndices[next++] - y0) * factor;
      float z0 = triangleIndices[offset];
      float dz = (triangleIndices[next] - z0) * factor;
      indices[0] = (int)(x0 + dx);
      indices[1] = (int)(y0 + dy);
      indices[2] = (int)(z0 + dz);
    } else {
      indices[0] = 0;
      indices[1] = 0;
      indices[2] = 0;
    }
  }

  public void moveToVertex(int indexTriplet) {
    if (triangleIndices != null) {
      int offset = indexTriplet * 3;
      if (offset < 0) {
	offset = 0;
      } else if (offset > triangleIndices.length - 3) {
	offset = triangleIndices.length - 3;
      }
      setPosition(triangleIndices[offset++], triangleIndices[offset++], triangleIndices[offset]);
    } else {
      setPosition(0, 0, 0);
    }
  }

  /**
   * Reads back the translation from the transform, which setPosition keeps equal to posX, posY and
   * posZ.
   */
  public void getPosition(int[] position) {
    position[0] = transform.m03;
    position[1] = transform.m13;
    position[2] = transform.m23;
  }
}
