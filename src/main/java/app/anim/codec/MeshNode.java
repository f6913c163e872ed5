/*
 * Reads or writes a mesh record in one fixed order, with the boolean choosing whether fields come
 * from the bit stream or go to the writer. After six header integers it handles optional bone
 * transforms and bone blocks gated by unkFlag bits, then vertices, optional UV data, vertex ids,
 * link coordinates, triangle groups, an optional per-group vertex-pair layer gated by layerFlag
 * bit 0, and finally sprite children. Every write step reuses arrays and counts filled by an
 * earlier read, so a mesh must be decoded before it can be encoded.
 */
package app.anim.codec;

import Common.ByteUtils;
import Common.data.BoneGroup;
import Common.data.BoneInfo;
import Common.data.GeometryGroup;
import Common.data.GeometryTriangleChunk;
import Common.data.GeometryTriangleData;
import Common.data.Matrix4;
import Common.data.Sprite;
import Common.data.SpriteElement;
import Common.data.UvCoordinates;
import Common.data.Vector3;
import Common.data.VertexChunk;
import Common.data.VertexPair;
import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;

import java.nio.ByteBuffer;
import java.util.ArrayList;

@SuppressWarnings({ "rawtypes" })
public final class MeshNode extends BaseTrackDecoder implements TrackDecoder {
  
  private Short flags;
  
  private ArrayList[] properties = null;
  
  private Matrix4[] transforms = null;
  
  private Short[] indices;
  
  private Vector3[] vertices;
  
  private Integer boneLayers;
  
  private BoneGroup[] boneGroups;
  
  private Short bonesCount;
  
  private int[] ids;
  
  private UvCoordinates[] links;
  
  private GeometryTriangleChunk[] groups;
  
  private Vector3[] faces, normals;
  
  private int[] indexCounts;
  
  private Sprite[] children;
  
  private float[] uvInfos = null;
  
  private Short[] uvS = null;
  
  private Short[] uvT = null;
  
  private Integer uvCount;
  
  private Integer vFlag, indexCount, linkCount, groupCount, uvFlags, childCount, unkFlag, layerFlag;
  
  public MeshNode() {  
  }
  
  public Short getFlags() { return flags; }
  
  public ArrayList[] getPropertyLists() { return properties; }
  
  public Matrix4[] getBones() { return transforms; }
  
  public Short[] getBoneIndexes() { return indices; }
  
  public Vector3[] getVertices() { return vertices; }
  
  public Vector3[] getFaces() { return faces; }
  
  public Vector3[] getNormals() { return normals; }
  
  public int[] getIndexCounts() { return indexCounts; }
  
  public GeometryTriangleChunk[] getGroups() { return groups; }
  
  public UvCoordinates[] getLinks() { return links; }
  
  public int[] getIds() { return ids; }
  
  public Sprite[] getChildren() { return children; }
  
  // Handles boneLayers bone groups, each a count, two Vector3 points and that many bone entries,
  // where every entry holds an id, a weight count and that many short weights. On read, entries
  // and weights go into the arrays the BoneGroup returns, so those must already have room for the
  // counts. Returns false only when a Vector3 read fails; a zero or negative layer count leaves
  // boneGroups null and skips the loop.
  private Boolean readBlocks(Boolean write) { 
    
    if(write == false) {
      boneLayers = bits.readInt(false);
      if(boneLayers > 0) {
        this.boneGroups = new BoneGroup[boneLayers];
      } else {
        this.boneGroups = null;
      }
    } else {
      writer.writeInt(boneLayers);
    }
    
    for(int a = 0; a < boneLayers; ++a) {
      
      Integer bonesInGroup;
      
      if(write == false) {
        bonesInGroup = bits.readInt(false);
        
        Vector3 point1;
        if((point1 = new Vector3()).read(bits) == false) { return false; }
        
        Vector3 point2;
        if((point2 = new Vector3()).read(bits) == false) { return false; }
        
        boneGroups[a] = new BoneGroup(bonesInGroup, point1, point2);        
      } else {          
        bonesInGroup = boneGroups[a].getCount();
        writer.writeInt(bonesInGroup);
        
        Vector3 point1 = boneGroups[a].getStartPoint();
        point1.write(writer);        
        
        Vector3 point2 = boneGroups[a].getEndPoint();
        point2.write(writer);  
      }
      
      // On write the loop bounds come from the stored group and entry, so they must match the
      // arrays being written.
      for(int b = 0; b < bonesInGroup; ++b) {
        
        Short boneId, bonesInLayer, boneWeight;
        
        if(write == false) {
          boneId = bits.readShort(false);
          bonesInLayer = bits.readShort(false);
          boneGroups[a].getItems()[b] = new BoneInfo(boneId, bonesInLayer);          
        } else {
          boneId = boneGroups[a].getItems()[b].getBoneId();
          writer.writeShort(boneId);
          
          bonesInLayer = boneGroups[a].getItems()[b].getWeightCount();
          writer.writeShort(bonesInLayer);
        }        
        
        for(int c = 0; c < bonesInLayer; ++c) {
                    
          if(write == false) {
            boneWeight = bits.readShort(false);
            boneGroups[a].getItems()[b].getWeights()[c] = boneWeight;
          } else {
            boneWeight = boneGroups[a].getItems()[b].getWeights()[c];
            writer.writeShort(boneWeight);
          }                    
        }
      }
    }
    
    return true;
  }
  
  // Handles one short per vertex, a second per-vertex short array only for one exact uvFlag value,
  // then a count and eight floats that are always present. The per-vertex arrays are allocated
  // only when vertexCount is positive, while the eight-float array is allocated on every read.
  // Always returns true.
  private Boolean readUvs(Integer vertexCount, Integer uvFlag, Boolean write) {
    
    if(write == false) {
      if(vertexCount > 0) {
        uvS = new Short[vertexCount];
        uvT = new Short[vertexCount];
      }
      uvInfos = new float[8];
    }
    
    for(int a = 0; a < vertexCount; ++a) {
      if(write == false) {
        uvS[a] = bits.readShort(false);
      } else {
        writer.writeShort(uvS[a]);
      }
    }
    
    // Any other non-zero flag value skips the second array, so the stream holds vertexCount fewer
    // shorts.
    if(uvFlag == -1059192824) {      
      for(int a = 0; a < vertexCount; ++a) {
        if(write == false) {
          uvT[a] = bits.readShort(false);
        } else {
          writer.writeShort(uvT[a]);
        }
      }
    }
    
    if(write == false) {
      uvCount = bits.readInt(false);
    } else {
      writer.writeInt(uvCount);
    }
    
    for(int a = 0; a < 8; ++a) {
      if(write == false) {
        uvInfos[a] = bits.readFloat(false); 
      } else {
        writer.writeFloat(uvInfos[a]);
      }      
    }
    
    return true;
  }
  
  @Override
  public final boolean decode(TrackLoader loader, Boolean compressed, Boolean encode) {
    
    if(super.decode(loader, compressed, encode) == false) { return false; }
    
    Boolean ret = true;
    
    MeshNode _n = this;
    
    if(encode == false) {
      // Header integers in order: vertex count, id count, link count, group count, UV flags and a
      // flag word whose bits gate later sections.
      vFlag = _n.bits.readInt(false);
      indexCount = _n.bits.readInt(false);
      linkCount = _n.bits.readInt(false);
      groupCount = _n.bits.readInt(false);
      uvFlags = _n.bits.readInt(false);
      unkFlag = _n.bits.readInt(false);
    } else {
      _n.writer.writeInt(vFlag);
      _n.writer.writeInt(indexCount);
      _n.writer.writeInt(linkCount);
      _n.writer.writeInt(groupCount);
      _n.writer.writeInt(uvFlags);
      _n.writer.writeInt(unkFlag);
    }
    
    // The bone transform block is present only when all bits of this mask are set in unkFlag, not
    // just any of them.
    if((unkFlag & 0xC0DE2002) == 0xC0DE2002) {
      
      if(encode == false) {
        
        _n.flags = _n.bits.readShort(false);
        _n.bonesCount = _n.bits.readShort(false);
                
        if(_n.bonesCount > 0) {
          _n.properties = new ArrayList[_n.bonesCount];
          _n.indices = new Short[_n.bonesCount];
          _n.transforms = new Matrix4[_n.bonesCount];          
        } else {
          _n.properties = null;
          _n.indices = null;
          _n.transforms = null;
        }
      } else {
        // On write the stored flags and bone count are emitted unchanged, so the arrays must still
        // hold bonesCount entries.
        _n.writer.writeShort(_n.flags);
        _n.writer.writeShort(_n.bonesCount);
      }
      
      // Entries are walked from the last index down to zero on both paths, so the first record in
      // the stream lands at bonesCount - 1; e.g. with three bones the order is 2, 1, 0.
      Short i = (short) _n.bonesCount;
      while(i > 0) {
        
        --i;
        
        Short map, index;
        
        if(encode == false) {
          
          map = _n.bits.readShort(false);
          _n.indices[i] = map;
          
          index = _n.bits.readShort(false);
          // The short read here is the number of integer properties that follow the transform; on
          // write it is recomputed from the list size.
          _n.properties[i] = new ArrayList();
          
        } else {
          
          _n.writer.writeShort(_n.indices[i]);
          index = new Integer(_n.properties[i].size()).shortValue();          
          _n.writer.writeShort(index);
        }
        
        if(encode == false) {
          
          _n.transforms[i] = new Matrix4();        
          // A failed matrix read leaves ret false and breaks before the reset to true below, so
          // decode returns false.
          if(_n.transforms[i].readFrom(_n.bits) == false) {
            ret = false;
            break;
          }
          
          // When the flag bit with value 8 is clear, M03, M13 and M23 are zeroed and M33 set to
          // one, whatever the stream held there.
          if((_n.transforms[i].getFlags() & 8) == 0) {
            _n.transforms[i].setM03(0.0f);
            _n.transforms[i].setM13(0.0f);
            _n.transforms[i].setM23(0.0f);
            _n.transforms[i].setM33(1.0f);
          }
          
        } else {
          _n.transforms[i].writeTo(_n.writer);
        }
        
        for(Short e = 0; e < index; ++e) {
          
          Integer element;
          
          if(encode == false) {
            
            element = _n.bits.readInt(false);
            _n.properties[i].add(element);
            
          } else {
            
            element = (Integer) _n.properties[i].get(e);
            _n.writer.writeInt(element);
          }
          
          // reinterpret the value's bytes as a float; the result is not used
          ByteBuffer bb = ByteBuffer.wrap(ByteUtils.intToBytes(element));
          @SuppressWarnings("unused")
          float test = bb.getFloat();
        }
        
        ret = true;
      }
      
      if(ret == false) { return false; }
    }
    
    // Bit 0 of unkFlag separately gates the bone block section, so both bone sections can appear
    // together.
    if((unkFlag & 1) == 1) {
      if(readBlocks(encode) == false) { return false; }
    }
    
    // Faces and normals get empty vectors per vertex here; only positions are stored in the
    // stream.
    if(vFlag > 0 && encode == false) {     
      vertices = new Vector3[vFlag];
      faces = new Vector3[vFlag];
      normals = new Vector3[vFlag];
      indexCounts = new int[vFlag];
    }    
    for(int a = 0; a < vFlag; ++a) {
      
      if(encode == false) {
        Vector3 v;
        if((v = new Vector3()).read(bits) == false) { return false; }    
        vertices[a] = v;
        
        faces[a] = new Vector3();
        normals[a] = new Vector3();      
      } else {
        vertices[a].write(writer);
      }
    }
    
    if(uvFlags != 0) {
      if(readUvs(vFlag, uvFlags, encode) == false) { return false; }      
    }
    
    // The id count is capped at the vertex count; e.g. 10 vertices with an indexCount of 12 reads
    // 10 ids, and the capped value stays in the field.
    if(indexCount > vFlag) { indexCount = vFlag; }    
    if(indexCount > 0) {
      if(encode == false) { ids = new int[indexCount]; }
      for(int a = 0; a < indexCount; ++a) {
        if(encode == false) {
          ids[a] = bits.readInt(false);
        } else {
          writer.writeInt(ids[a]);
        }
      }
    }
    
    // Each link is a UV pair; writing emits its U then V floats directly.
    if(linkCount > 0 && encode == false) {
      links = new UvCoordinates[linkCount];      
    }
    
    for(int a = 0; a < linkCount; ++a) {
      
      if(encode == false) {
        UvCoordinates _i;
        if((_i = new UvCoordinates()).readFrom(bits) == false) { return false; }
        
        links[a] = _i;
      } else {
        writer.writeFloat(links[a].getU());
        writer.writeFloat(links[a].getV());
      }
    }
    
    // The group array is allocated on every read, so a zero count leaves an empty array rather
    // than null.
    if(encode == false) { groups = new GeometryTriangleChunk[groupCount]; }
    
    if(groupCount > 0) {
      
      // All group headers come first, then each group's triangles, optional info pair and indices
      // in a second pass, whose loop counts come from those headers.
      for(int a = 0; a < groupCount; ++a) {
        
        if(encode == false) {
          groups[a] = new GeometryTriangleChunk();
          
          if(groups[a].read(bits) == false) { return false; }
        } else {
          writer.writeInt(groups[a].getTriangleNum());
          writer.writeInt(groups[a].getMaterialNum());
          writer.writeInt(groups[a].getUnkNum1());
          writer.writeInt(groups[a].getIndexNum());
        }
      }
      
      for(int a = 0; a < groupCount; ++a) {
        
        for(int b = 0; b < groups[a].getTriangleNum(); ++b) {
          
          if(encode == false) {
            GeometryTriangleData triangle;
            if((triangle = new GeometryTriangleData()).read(bits) == false) { return false; }
            
            groups[a].addTriangle(triangle);
          } else {
            groups[a].getTriangles()[b].write(writer);
          }
        }       
        
        // A non-zero third header value means two extra integers follow the triangles for that
        // group.
        if(groups[a].getUnkNum1().equals(0) == false) {
          
          if(encode == false) {
            Integer v1 = bits.readInt(false);
            Integer v2 = bits.readInt(false);
            
            groups[a].getInfo().setFirst(v1);
            groups[a].getInfo().setSecond(v2);
          } else {
            groups[a].getInfo().write(writer);
          }
        }
        
        for(int b = 0; b < groups[a].getIndexNum(); ++b) {
          if(encode == false) {
            Short number = bits.readShort(false);
            groups[a].addIndex(number);
          } else {
            writer.writeShort(groups[a].getIndices()[b]);
          }
        }
      }      
    }
    
    if(encode == false) {
      layerFlag = bits.readInt(false);
    } else {
      writer.writeInt(layerFlag);
    }
    
    // Bit 0 of layerFlag adds one vertex-pair layer per group, placed after all triangle groups;
    // each group gets an id and a number of chunks.
    if((layerFlag & 1) != 0) {
      
      for(int i = 0; i < groupCount; ++i) {
        
        int triangleChunkCount;
        GeometryGroup _ggroup;
        
        if(encode == false) {
          int id = bits.readInt(false);       
          triangleChunkCount = bits.readInt(false);
          
          _ggroup = new GeometryGroup();
          _ggroup.setGroupId(id);
          _ggroup.setChunkCount(triangleChunkCount);
          groups[i].setGroup(_ggroup);
        } else {
          _ggroup = groups[i].getGroup();
          triangleChunkCount = _ggroup.getChunks().length;
          writer.writeInt(_ggroup.getGroupId());
          writer.writeInt(triangleChunkCount);
        }
        
        for(int a = 0; a < triangleChunkCount; ++a) {                   
          int vertexPairCount;
          
          if(encode == false) {
            vertexPairCount = bits.readInt(false);
            
            _ggroup.getChunks()[a] =  new VertexChunk();
            _ggroup.getChunks()[a].setCount(vertexPairCount);
            
            // The raw count is stored before the high bit is cleared, so writing returns the
            // original value while only the low 31 bits size the pairs; e.g. 0x80000003 stores
            // that value and reads 3 pairs.
            if(vertexPairCount < 0) { vertexPairCount &= 0x7FFFFFFF; }          
            _ggroup.getChunks()[a].allocateVertices(vertexPairCount);
          } else {
            // On write the pair loop follows the allocated vertex array length rather than the
            // stored count.
            writer.writeInt(_ggroup.getChunks()[a].getCount());
            vertexPairCount = _ggroup.getChunks()[a].getVertices().length;
          }
          
          for(int v = 0; v < vertexPairCount; ++v) {
            if(encode == false) {
              Short ui1 = bits.readShort(false);
              Short ui2 = bits.readShort(false);
              
              _ggroup.getChunks()[a].getVertices()[v] =  new VertexPair(ui1, ui2);
            } else {
              _ggroup.getChunks()[a].getVertices()[v].write(writer);
            }
          }         
        }
      }
    }
    
    // The child count is always present, even when no children follow.
    if(encode == false) {
      childCount = bits.readInt(false);
    } else {
      writer.writeInt(childCount);
    }
    
    if(childCount > 0 && encode == false) {      
      children = new Sprite[childCount];     
    }
    
    // Each child is two floats, an id and a count, followed by as many short pairs as its element
    // array holds; the child and each element are logged after handling.
    for(int a = 0; a < childCount; ++a) {      
      
      if(encode == false) {
        Float f1 = bits.readFloat(false);
        Float f2 = bits.readFloat(false);
        Integer i1 = bits.readInt(false);
        Integer cnt = bits.readInt(false);
        
        children[a] = new Sprite(f1, f2, i1, cnt);
      } else {
        children[a].write(writer);
      }
      
      log(children[a]);
            
      for(int b = 0; b < children[a].getElements().length; ++b) {
        if(encode == false) {
          Short s1 = bits.readShort(false);
          Short s2 = bits.readShort(false);
          children[a].getElements()[b] = new SpriteElement(s1, s2);
        } else {
          children[a].getElements()[b].write(writer);
        }
        
        log(children[a].getElements()[b]);
      }     
    }
    
    return true;
  }
}
