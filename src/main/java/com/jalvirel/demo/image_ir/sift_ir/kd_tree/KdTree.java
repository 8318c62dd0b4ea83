package com.jalvirel.demo.image_ir.sift_ir.kd_tree;

import com.cappuccino.log.Log;
import com.jalvirel.util.ByteUtil;
import com.jalvirel.util.Pair;
import com.jalvirel.util.Tuple;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Stack;

/**
 * Disk-backed k-d tree over float keys. Each node takes numDimensions * 4 bytes at a position
 * derived from the node count. Subclasses supply the metadata file and close().
 */
public abstract class KdTree implements ByteUtil.Deserializable {
	
	private static final long serialVersionUID = 2613445305098242129L;
	
	/**
	 * A value of 0 disables the deadline in findNn3. A positive value is added to the start time.
	 */
	private final long timeout = 0;  // 0 for no timeout
	
	private KdNode rootNode;
	private int cntNodes; 
	protected final int numDimensions;
	private final int lenBufferBytes;
	
	private transient Tuple<Long> millisTaken;

	public KdTree(int numDimensions) {
		this.rootNode = null;
		this.cntNodes = 0;		
		this.numDimensions = numDimensions;
		// Each float coordinate takes 4 bytes, so 128 dimensions give 512 bytes per node.
		this.lenBufferBytes = numDimensions * 4;
	}

	/**
	 * 객체를 저장해야 하는 다음 byte position을 찾아낸다. 
	 * @return 다음 byte position.
	 */
	public int getNextPosition() {
		// Positions are contiguous. With 512-byte nodes and 2 nodes stored, the next node goes at
		// 1024. Read this before the node count is incremented.
		return cntNodes * lenBufferBytes;
	}

	/**
	 * kdTree의 node 크기를 반환한다.
	 * @return node 크기
	 */
	public int size() {
		return cntNodes;
	}
		
	protected abstract RandomAccessFile getTreeMetaDataFile();
	
	public abstract void close();
	
	/*
	 * 가능한 많은 트리 노드를 캐시에 저장한다.
	 * @param lenExpectedCacheBytes 기대하는 캐시 크기 (bytes)
	 * @return 실제 캐시에 저장된 노드 수
	 */
	public int cache(int lenExpectedCacheBytes) {
		// Integer division. For example, 1,000,000 bytes with 512-byte nodes allows 1953 nodes.
		int maxCacheNodes = lenExpectedCacheBytes / lenBufferBytes;
		int cntCachedNodes = 0;		
	    // Breadth-first order caches the shallowest nodes first. The root must be non-null.
	    Queue<KdNode> q = new LinkedList<KdNode>();  // breadth-first search
	    q.add(this.rootNode);
	    long millisStart = System.currentTimeMillis();
	    while(!q.isEmpty()) {
	    	KdNode node = q.poll();
	    	node.cacheKey();	    	    	
	    	// 기대 캐시 노드 개수를 넘어서면 더 이상 노드를 추가하지 않는다.	    	
	    	if(++cntCachedNodes == maxCacheNodes) break;	    	
	    	// Only children for which hasNoKey() holds are queued; other children and their
	    	// subtrees are skipped.
	    	if(node.left != null && node.left.hasNoKey()) q.add(node.left);
	    	if(node.right != null && node.right.hasNoKey()) q.add(node.right);
	    }
		q.clear();	
		// 소요 시간 체크
		long millisTaken = System.currentTimeMillis() - millisStart;	   
		// 캐시 정보 출력
		Log.d("Cache 실제 / 전체 노드 수 : " + cntCachedNodes + " / " + this.cntNodes);
		Log.d("Cache 전체 시간 : " + millisTaken);					
		// 로컬에 저장된 kdTree의 depth 통계 정보
		Tuple<Float> depthStatistics = this.getDepthStatistics();
		float min = depthStatistics.get(0), max = depthStatistics.get(1);
		float avg = depthStatistics.get(2), std = depthStatistics.get(3);
		Log.d("Depth min : " + min);
		Log.d("Depth max : " + max);
		Log.d("Depth avg : " + avg);
		Log.d("Depth std : " + std);
		return cntCachedNodes;
	}
	
	/*
	 * Depth 통계 정보 표출 목적의 메소드이다.
	 * kdTree 전체를 DFS로 돌면서 모든 leaf node의 depth를 찾아낸 뒤
	 * 최소, 최대, 평균, 표준편차를 반환한다.  
	 */
	public Tuple<Float> getDepthStatistics() {		
		// The four values are stored in the order min, max, avg, std.
		Tuple<Float> depthStatistics = new Tuple<Float>(Float.class, 4);
		ArrayList<Integer> depths = new ArrayList<Integer>();
	    // Depth-first search
		this.getAllDepths(0, this.rootNode, depths);
		Collections.sort(depths);
		// Requires a non-empty tree. After sorting, the first and last depths are the minimum and
		// maximum.
		float min = depths.get(0);
		float max = depths.get(depths.size() - 1);
		int sum = 0;
		for(int depth: depths) {
			sum += depth;
		}
		float avg = (float) sum / depths.size();		
		float sqrSum = 0;
		for(int depth: depths) {
			sqrSum += (depth - avg) * (depth - avg);
		}
		// Population standard deviation (divides by n). Leaf depths 2 and 4 give avg 3 and std 1.
		float std = (float) Math.sqrt(sqrSum / depths.size());		
		depthStatistics.add(min, max, avg, std);
		return depthStatistics;
	}
	
	/*
	 * 모든 leaf node의 depth를 재귀적으로 수집한다.
	 */
	private void getAllDepths(int depth, KdNode curNode, ArrayList<Integer> depths) {
		// The root is depth 0, and only nodes for which isLeaf() holds contribute a depth.
		if(curNode.left != null) this.getAllDepths(depth + 1, curNode.left, depths);
		if(curNode.right != null) this.getAllDepths(depth + 1, curNode.right, depths);
		// 리프 노드에서만 depth를 저장한다.
		if(curNode.isLeaf()) depths.add(depth);
	}
	
	/**
	 * 새로운 KdNodeMeta를 삽입한다.
	 * @param fileName kdNodeMeta 의 파일 이름
	 * @param key kdNodeMeta 의 key
	 * @throws KeySizeException
	 * @throws KeyDuplicateException
	 */
	protected void insert(String fileName, float[] key) 
		throws KeySizeException, KeyDuplicateException {
				
		// The position comes from the count before edit adds the node.
		KdNodeMeta kdNodeMeta = new KdNodeMeta(fileName, this.getNextPosition());			
		this.edit(key, new Editor.Inserter(kdNodeMeta));			
	}
	
    /**
     * 트리 또는 서브트리의 최상단 노드에 접근한다.
     * 만약 트리가 없다면 새로운 루트 노드를 생성한다.
	 *
     * @param newKey 검색 또는 새 노드 생성에 사용할 키
     * @param editor Editor 객체	 
     * @throws KeySizeException 키 크기가 차원 수와 다를 때
	 * @throws KeyDuplicateException
     */
    protected void edit(float[] newKey, Editor editor) 
    	throws KeySizeException, KeyDuplicateException {
				
        if(newKey.length != this.numDimensions) throw new KeySizeException();
		else if (this.rootNode == null) {            
			// The first key becomes the root and the count starts at 1.
			this.rootNode = KdNode.create(this, editor, this.numDimensions);
			this.cntNodes = 1;			
		} else {
            this.edit(0, this.rootNode, newKey, editor);
        }            
    }

    /**
     * 트리에 새로운 leaf node를 삽입하거나 같은 키를 가진 기존 노드를 편집한다.
     *
     * @param depth 재귀로 들어간 횟수(depth). 첫 call을 위해 0 이다.
     * @param curNode 현재 검색한 KdNode.
     * @param newKey 검색해야 할 key
     * @param editor 검색하는 동안 편집하는데 사용하는 Editor 객체
     */
    private void edit(int depth, KdNode curNode, float[] newKey, Editor editor) 
		throws KeyDuplicateException {
		
		KdNode nextNode = null;
	    // Starts at the axis for this depth and moves to the next axis on a tie. With 3 dimensions
	    // at depth 4, axes 1, 2, 0 are tried. Only when every coordinate ties is the key treated
	    // as already present.
	    int cntCoordTrials = 0;
	    while(cntCoordTrials < this.numDimensions) {    	
	    	int axis = (depth + cntCoordTrials) % this.numDimensions;
	    	float curCoord = curNode.getCoord(axis);
	        if(newKey[axis] < curCoord) {
	            nextNode = curNode.left;
				// 자식 자리가 비어 있으면 editor를 이용해 새로운 leaf node를 생성한다.
				if(nextNode == null) {
					curNode.left = KdNode.create(this, editor, this.numDimensions);
					// The count grows only when a node is created, not when an existing node is
					// edited.
					this.cntNodes++;
	                return;
	            }
	            break;
	        } else if(curCoord < newKey[axis]) {
	            nextNode = curNode.right;
	            if(nextNode == null) {
	                curNode.right = KdNode.create(this, editor, this.numDimensions);
					this.cntNodes++;
	                return;
	            }
	            break;
	        } else {
	        	cntCoordTrials++;
			}
		}

		// 같은 키를 가진 노드가 이미 존재하면 editor로 해당 노드의 meta를 편집한다.
		if(cntCoordTrials == this.numDimensions) {
			// For an equal key, the editor receives the current meta and its result replaces it.
			// No node is added.
			curNode.kdNodeMeta = editor.edit(curNode.kdNodeMeta);
			return;
		}

	    // nextNode is non-null here, because the loop only breaks after finding an existing child.
	    this.edit(depth + 1, nextNode, newKey, editor);	   
    }
    
    /**
     * KdTree 내에 키를 찾을 때 까지 검색한다.
     *
     * @param searchKey 검색해야 하는 키를 말한다.
     * @return KdNodeMeta 검색했던 키에 해당하는 KdNodeMeta 반환
     * @throws KeySizeException
     */
    public KdNodeMeta search(float[] searchKey) throws KeySizeException {

        if(searchKey.length != this.numDimensions)
            throw new KeySizeException();
        KdNode kd = this.srch(this.rootNode, searchKey);
        return kd == null ? null : kd.kdNodeMeta;
    }

    /**
     * {@link #search(float[])} 메소드를 호출 시 사용된다.
     * 검색할때 트리의 depth에 따라 사용할 k차원축을 결정한다.
     *
     * @param curNode   검색 시에 현재 확인 중인 KdNode.
     * @param searchKey 검색해야 하는 키이다.
     * @return 키를 찾지 못하였다면 null을 반환
     */
    private KdNode srch(KdNode curNode, float[] searchKey) {
        int depth = 0;
        while(curNode != null) {
            // The whole key must match, not just the current axis.
            if(Arrays.equals(searchKey, curNode.getKey())) {
                return curNode;
            } else {
                int axis = depth % this.numDimensions;
                // As edit does, a tie moves on to the next axis. Then greater goes right and
                // smaller goes left.
                for(int t = 1; t < this.numDimensions && searchKey[axis] == curNode.getKey()[axis]; t++)
                    axis = (depth + t) % this.numDimensions;
                if(searchKey[axis] > curNode.getKey()[axis]) {
                    curNode = curNode.right;
                } else {
                    curNode = curNode.left;
                }
            }
            depth++;
        }
        // not in tree
        return null;
    }
    
    /**
     * Range search is to find points that lie within a specific range.
     * Found KdNodeMetas will be returned as list.<br>
     *
     * @param lowKey the lesser coordinate of the hyper rectangle.
     * @param uppKey the higher coordinate of the hyper rectangle.
     * @return range the KdNodeMetas
     * @throws KeySizeException
     */
    protected List<KdNodeMeta> range(float[] lowKey,
                              float[] uppKey) throws KeySizeException {
        // Both bounds must have exactly numDimensions entries.
        if(lowKey.length != uppKey.length) {
            throw new KeySizeException();
        } else if(lowKey.length != this.numDimensions) {
            throw new KeySizeException();
        } else {
        	List<KdNode> found = new LinkedList<KdNode>();
            this.rsearch(0, this.rootNode, lowKey, uppKey, found);

            List<KdNodeMeta> o = new LinkedList<KdNodeMeta>();
            for(KdNode kdNode : found) {
                o.add(kdNode.kdNodeMeta);
            }

            return o;
        }
    }

    /**
     * kdTree를 재귀적으로 검색하면서 depth에 맞는 차원축으로 가지치기를 하며
     * 레인지 검색을 한다.
     *
     * @param depth    재귀할 수록 한칸씩 가야하는 깊이
     * @param curNode  the current KdNode.
     * @param v        The result list of range search.
     */
    private void rsearch(int depth, KdNode curNode,
                         float[] lowKey, float[] uppKey,
                         List<KdNode> v) {
        if(curNode == null) {
            return;
        }
        // 현재 depth에 해당하는 차원 축
        int axis = depth % this.numDimensions;

        // Bounds are inclusive. The left side is visited when the low bound does not exceed the
        // node's coordinate, and the right side when the upper bound is not below it, since edit
        // may put a key that ties on this axis on either side. Results come out in in-order.
        if(lowKey[axis] <= curNode.getKey()[axis]) {
            this.rsearch(depth + 1, curNode.left, lowKey, uppKey, v);
        }

        int j = 0;
        for(; j < this.numDimensions; ++j) {
            // A node is kept only if every coordinate lies within [low, upp], inclusive.
            if(!(lowKey[j] <= curNode.getKey()[j] &&
                 uppKey[j] >= curNode.getKey()[j])) {
                break;
            }
        }

        if(j == this.numDimensions) {
            v.add(curNode);
        }

        if(uppKey[axis] >= curNode.getKey()[axis]) {
            this.rsearch(depth + 1, curNode.right, lowKey, uppKey, v);
        }
    }
    
    /**
     * Simple phase. Finds nearest neighbors by setting max nodes to
     * {@code Integer.MAX_VALUE} without ignoring any file.
     *
     * @param searchKey point of interest
     * @param k         max nearest neighbors to find
     * @return {@link #findNn1(float[], int, String, int)} with fileNameToIgnore set to empty String
     * and {@code maxNodes} set to {@code Integer.MAX_VALUE}
     * @throws KeySizeException
     */
    public NearestNeighborList<String> findNn1(float[] searchKey, int k) 
    		throws KeySizeException, IllegalArgumentException {
    	
        return this.findNn1(searchKey, k, "", Integer.MAX_VALUE);
    }

    /**
     * Simple phase. Finds nearest neighbor by setting max nodes to {@code maxNodes}
     * without ignoring any file.
     *
     * @param maxNodes               max number of points to look at
     * @return {@link #findNn1(float[], int, String, int)} with fileNameToIgnore set to empty
     * String and {@code maxNodes}
     * @throws KeySizeException
     */
    public NearestNeighborList<String> findNn1(float[] searchKey, int k,
                                      int maxNodes) 
    		throws KeySizeException, IllegalArgumentException {
    	
        return this.findNn1(searchKey, k, "", maxNodes);
    }

    /**
     * Simple phase. Finds nearest neighbor by setting max nodes to {@code Integer.MAX_VALUE}
     * and ignoring {@code fileNameToIgnore}
     *
     * @param fileNameToIgnore specific file name to ignore
     * @return {@link #findNn1(float[], int, String, int)}
     * with {@code fileNameToIgnore} and setting {@code maxNodes} to {@code Integer.MAX_VALUE}
     * @throws KeySizeException
     */
    public NearestNeighborList<String> findNn1(float[] searchKey, int k,
                                      String fileNameToIgnore) 
    		throws KeySizeException, IllegalArgumentException {
    	
        return this.findNn1(searchKey, k, fileNameToIgnore, Integer.MAX_VALUE);
    }

    /**
     * Simple phase.
     * Finds nearest neighbor by ignoring {@code fileNameToIgnore} and looking at
     * {@code maxNodes} {@link KdNode}s.
     *
     * @param fileNameToIgnore specific file name to ignore
     * @param maxNodes               max number of points to look at
     * @return nearest neighbor list of file names
     * @throws KeySizeException
     */
    public NearestNeighborList<String> findNn1(float[] searchKey, int k,
                                      String fileNameToIgnore, int maxNodes)
            throws KeySizeException, IllegalArgumentException { 

        if(searchKey.length != this.numDimensions) throw new KeySizeException();
        // k <= 0 or an empty tree returns an empty list without searching.
        if(k <= 0 || this.cntNodes <= 0) return new NearestNeighborList<String>(k);

        // A FIFO queue explores branches in discovery order. findNn2 passes a priority queue
        // instead.
        Queue<Branch> qBranch = new LinkedList<Branch>();
        NearestNeighborList<String> nnl = new NearestNeighborList<String>(k);
        this.nnbr(this.rootNode, searchKey, qBranch, nnl, fileNameToIgnore, maxNodes);
        return nnl;
    }

    /**
     * nearest neighbor search를 실제로 실행한다.
     * 후보 branch를 꺼내 leaf까지 내려가면서, K-dimensional axis는
     * {@code depth % numDimensions}로 계산하고, 방문한 노드를 {@code nnl}에 추가하며
     * 반대편 child는 다시 {@code qBranch}에 담아둔다.<br>
     *
     * @param rootNode                  initial start of the search
     * @param searchKey                 key to use for nearest neighbor search
     * @param qBranch                   queue of candidate branches
     * @param nnl                       nearest neighbor list to fill
     * @param fileNameToIgnore          specific file name to ignore
     * @param maxNodes                        max number of KdNodes to look at
     * @return number of nodes added
     */
    private int nnbr(KdNode rootNode, float[] searchKey,
    				Queue<Branch> qBranch,
                    NearestNeighborList<String> nnl,
                    String fileNameToIgnore, int maxNodes) {
    	
        int cntNodes = 0;
        int rootDepth = 0;  // 시작은 항상 depth 0만큼의 깊이로 시작한다.
		// Float.MIN_VALUE is the smallest positive float, so the root branch passes the empty-list
		// test below.
		qBranch.add(new Branch(rootNode, Float.MIN_VALUE, rootDepth));

        while(!qBranch.isEmpty()) {        	
        	// 1. 일단 branch node 후보를 가져온다.        	
        	Branch candidateBranch = null;
        	while(!qBranch.isEmpty()) {
        		candidateBranch = qBranch.poll();
        		// 2. 모든 branch node 들은 부모 노드로 부터의 sqr distance를 가지고 있다
        		// 이를 이용하여 각 candidate branch node 의 유용성을 판단한다.
        		float candidateSqrDistToBb = candidateBranch.sqrDistToBb;
        		// A branch is dropped when its plane distance is not below the worst distance kept
        		// in a full list. Until the list is full the threshold is the candidate's own
        		// distance plus 1, so it always passes.
        		float curWorstNodeSqrDist = nnl.isFull()? 
        				nnl.getLastDist() : candidateSqrDistToBb + 1;
        		if(candidateSqrDistToBb < curWorstNodeSqrDist) break;        		
        		candidateBranch = null;
        	}        	    
        	if(candidateBranch == null) break;
        	
        	// 3. candidate branch를 가져온다음, 그 branch 기준으로 검색을 본격적으로 시작한다.
        	KdNode curNode = candidateBranch.kdNode;
        	int depth = candidateBranch.depth;
        	int axis = depth % this.numDimensions;
			// 만약 관심 없는 파일이면 그대로 다시 leaf 까지 내려가고 그렇지 않으면
			// nearest neighbor list 에 추가한다. List 크기가 넘치면 가장 큰 dist를 지운다.
			if(!curNode.kdNodeMeta.fileName.equals(fileNameToIgnore)) {
				// The squared distance is truncated to int before storing; 12.9 becomes 12.
				int curNodeSqrDist = (int) Euclidean.sqrDist(searchKey, curNode.getKey());
				nnl.add(curNodeSqrDist, curNode.kdNodeMeta.fileName);
				// maxNodes counts only nodes added to nnl, so nodes of the ignored file do not
				// count. Reaching it returns at once, leaving queued branches unexplored.
				if(++cntNodes == maxNodes) return cntNodes;
			}			
        	
            // 4. candidate branch를 기준으로 leaf 노드까지 DFS를 실행한다.
        	// 이 과정에서 나온 다른 branch들은 모두 다시 candidate branch list로 돌려준다.
			while(!curNode.isLeaf()) {
				float curCoord = curNode.getCoord(axis);
				KdNode parentNode = curNode;
				KdNode oppositeChild = null;
				// searchKey 쪽 child로 내려가고, 없으면 다른 쪽 child로 내려간다.
				if(searchKey[axis] < curCoord) {
					// A non-leaf has at least one child, so the fallback child is non-null. In
					// that case oppositeChild is null.
					if (curNode.left != null) {
						oppositeChild = curNode.right;
						curNode = curNode.left;
					} else {
						oppositeChild = curNode.left;
						curNode = curNode.right;
					}
				} else {
					if (curNode.right != null) {
						oppositeChild = curNode.left;
						curNode = curNode.right;
					} else {
						oppositeChild = curNode.right;
						curNode = curNode.left;
					}
				}

				// 만약 관심 없는 파일이면 그대로 다시 leaf 까지 내려가고 그렇지 않으면
				// nearest neighbor list 에 추가한다. List 크기가 넘치면 가장 큰 dist를 지운다.
				if(!curNode.kdNodeMeta.fileName.equals(fileNameToIgnore)) {
					int curNodeSqrDist = (int) Euclidean.sqrDist(searchKey, curNode.getKey());
					nnl.add(curNodeSqrDist, curNode.kdNodeMeta.fileName);
					if(++cntNodes == maxNodes) return cntNodes;
				}

				// nn search 도중 트리의 반대편도 살펴보도록 queue에 따로 담아둔다.
				if(oppositeChild != null) {
					float parentCoord = parentNode.getCoord(axis);
					// Squared distance from the key to the parent's splitting plane, a lower bound
					// for the opposite subtree. A key coordinate of 7 against a plane at 4 gives
					// 9.
					float parentNodeAxisDiff = searchKey[axis] - parentCoord;
					float parentNodeAxisSqrDiff = parentNodeAxisDiff * parentNodeAxisDiff;
					qBranch.add(new Branch(oppositeChild, parentNodeAxisSqrDiff, depth + 1));
				}
				// Depth and axis advance together, so a queued branch resumes at the matching
				// axis.
				axis = (++depth) % this.numDimensions;
			}
        }
                
    	return cntNodes;
    }
    
    /**
     * A subtree to visit later, with its depth and the squared distance to the plane it lies
     * behind.
     */
    static class Branch {
        public KdNode kdNode;
        public float sqrDistToBb;
        public int depth;

		public Branch(KdNode kdNode, float sqrDistToBb, int depth) {
            this.kdNode = kdNode;
            this.sqrDistToBb = sqrDistToBb;
            this.depth = depth;
        }
    }
    
    /**
     * Returns false once pqOutput reaches maxNodes, which unwinds every pending call.
     */
    @Deprecated
    boolean nnbrBacktracking(int depth, KdNode curNode, float[] searchKey,
    						PriorityQueue<Pair<KdNode, Float>> pqOutput,
    						int maxNodes) {
    	
    	if(curNode.isLeaf()) {
    		float curNodeSqrDist = Euclidean.sqrDist(searchKey, curNode.getKey());
			pqOutput.add(new Pair<KdNode, Float>(curNode, curNodeSqrDist));
			if(pqOutput.size() == maxNodes) return false;
			return true;
		}

		int axis = depth % this.numDimensions;
		KdNode oppositeChild = null;

		// Pass 1 searches the near child, then adds this node. Pass 2 searches the opposite child
		// only if the plane is closer than the head of pqOutput.
		for(int cntTrials = 1; cntTrials <= 2; ++cntTrials) {
			if(cntTrials == 1) {
				KdNode selectedChild = null;
				if(searchKey[axis] < curNode.getKey()[axis]) {
					if (curNode.left != null) {
						oppositeChild = curNode.right;
						selectedChild = curNode.left;
					} else {
						oppositeChild = curNode.left;
						selectedChild = curNode.right;
					}
				} else {
					if (curNode.right != null) {
						oppositeChild = curNode.left;
						selectedChild = curNode.right;
					} else {
						oppositeChild = curNode.right;
						selectedChild = curNode.left;
					}
				}
				boolean ret = this.nnbrBacktracking(depth + 1, 
						selectedChild, searchKey, pqOutput, maxNodes);
				if(!ret) return false;
			} else { // cntTrials == 2
				boolean ret = this.nnbrBacktracking(depth + 1, 
						oppositeChild, searchKey, pqOutput, maxNodes);
				if(!ret) return false;
			}
			
			// 1. 첫 번째 child 검색 후 현재 노드를 결과에 추가한다.
			if(cntTrials == 1) {
				float curNodeSqrDist = Euclidean.sqrDist(
						searchKey, curNode.getKey());
				pqOutput.add(new Pair<KdNode, Float>(curNode, curNodeSqrDist));
				if(pqOutput.size() == maxNodes) return false;
			}			
			// 2. 반대쪽 child 가 없다면 이제 searchKey 와 떨어진 거리를 재야 하는 단계가 아님
			if(cntTrials == 2 || oppositeChild == null) break;			
			// 3. 축 방향 거리가 pqOutput 의 첫 번째 거리보다 작을 때만 반대쪽 child 를 검색한다.
			float curNodeAxisDiff = (searchKey[axis] - curNode.getKey()[axis]);
			float curNodeAxisSqrDiff = curNodeAxisDiff * curNodeAxisDiff;
			// peek returns whichever pair pqOutput's own ordering puts first.
			float curBestNodeSqrDist = pqOutput.peek().second;
			if(!(curNodeAxisSqrDiff < curBestNodeSqrDist)) break;
		}
		
		return true;
    }

    public NearestNeighborList<String> findNn2(float[] searchKey, int k) 
    		throws KeySizeException, IllegalArgumentException {
    	
        return this.findNn2(searchKey, k, "", Integer.MAX_VALUE);
    } 
    
    public NearestNeighborList<String> findNn2(float[] searchKey, int k,
                                               String fileNameToIgnore) 
    		throws KeySizeException, IllegalArgumentException { 
    	
        return this.findNn2(searchKey, k, fileNameToIgnore, Integer.MAX_VALUE);
    }

    public NearestNeighborList<String> findNn2(float[] searchKey, int k,
                                      int maxNodes) 
    		throws KeySizeException, IllegalArgumentException {
    	
        return this.findNn2(searchKey, k, "", maxNodes);
    }

    public NearestNeighborList<String> findNn2(float[] searchKey, int k,
									String fileNameToIgnore, int maxNodes)
    		throws KeySizeException, IllegalArgumentException {
    	
        if(searchKey.length != this.numDimensions) throw new KeySizeException();
        if(k <= 0 || this.cntNodes <= 0) return new NearestNeighborList<String>(k);
		// Ascending plane distance makes the closest branches explored first. 100 is only an
		// initial capacity.
		PriorityQueue<Branch> pqBranch = new PriorityQueue<Branch>(100, new Comparator<Branch>() {
			@Override
			public int compare(Branch lhs, Branch rhs) {
				return lhs.sqrDistToBb < rhs.sqrDistToBb ? -1 : 
		            (lhs.sqrDistToBb == rhs.sqrDistToBb ? 0 : 1);
			}
		});
        NearestNeighborList<String> nnl = new NearestNeighborList<String>(k);
        this.nnbr(this.rootNode, searchKey, pqBranch, nnl, fileNameToIgnore, maxNodes);
        return nnl;
    }
    
    
    @Deprecated
    public List<KdNodeMeta> findNn3(float[] searchKey, int k, Checker checker)
            throws KeySizeException, IllegalArgumentException {
    	
    	if(searchKey.length != this.numDimensions) throw new KeySizeException();
    	if(k <= 0 || this.cntNodes <= 0) return new LinkedList<KdNodeMeta>();
    	// The field is transient, so it is created on first use.
    	if(millisTaken == null) millisTaken = new Tuple<Long>(Long.class, 2);
    	// 하이퍼 렉탱글을 무한대로 설정한다.
        HRect hr = HRect.infiniteHRect(searchKey.length);
        float maxSqrDist = Float.MAX_VALUE;
        // Absolute deadline, or 0 for none.
        long timeout = this.timeout > 0 ? 
        		System.currentTimeMillis() + this.timeout : 0;                 
        NearestNeighborListOld<KdNode> nnNodes = new NearestNeighborListOld<KdNode>(k);
        HashSet<String> traceSet = new HashSet<String>();
        Tuple<Long> childMillisTaken = this.nnbrFromJavaML(
        		0, this.rootNode, searchKey, hr, 
        		maxSqrDist, checker, timeout, nnNodes, traceSet);
        Log.d("Trace 노드 개수 : " + traceSet.size());
        millisTaken.add(childMillisTaken);
        Log.d(Thread.currentThread().getId() + " " + 
        		millisTaken.get(0) + " " + millisTaken.get(1));
        Stack<KdNodeMeta> nnNodeMetas = new Stack<KdNodeMeta>();
        for(int i = nnNodes.size(); i > 0; i--) {
        	// removeHighest yields the farthest remaining node first.
        	KdNode kd = nnNodes.removeHighest();
        	nnNodeMetas.push(kd.kdNodeMeta);
        }
        return nnNodeMetas;
    }
    
    @Deprecated
    private Tuple<Long> nnbrFromJavaML(int depth, KdNode curNode, float[] searchKey,
            HRect hr, float maxSqrDist, Checker checker, long timeout,
            NearestNeighborListOld<KdNode> nnNodes, HashSet<String> traceSet) {
    	
    	// Each visited node's toString is recorded for the logged count.
    	if(curNode != null) traceSet.add(curNode.toString());
        Tuple<Long> millisTaken = new Tuple<Long>(Long.class, 2);

        // guard
        if(curNode == null) return millisTaken;
        // Once past the deadline, the subtree is skipped.
        if(timeout > 0 && timeout < System.currentTimeMillis()) return millisTaken;
        // 현재 depth에 해당하는 축 (depth 0는 x, 1은 y 같은 식으로)
        int axis = depth % this.numDimensions;

        // 1. 현재 노드와 searchKey 사이의 거리를 계산하고 소요 시간을 기록한다.
        long millisReadStart = System.currentTimeMillis();
        long millisRead = System.currentTimeMillis();
        // NOTE : find the squared distance between Node (key) and TargetPoint.
        float curToSearchPointSqrDist = Euclidean.sqrDist(searchKey, curNode.getKey());
        long millisCalcDist = System.currentTimeMillis();
        // NOTE : DEBUGGING PURPOSE
        millisTaken.add(millisRead - millisReadStart,
                 millisTaken.get(1) + millisCalcDist - millisRead);		

        // 2. 이전의 하위 트리 범위를 왼쪽 오른쪽 sub HRect 두 개로 나눈다.
        // leftHr은 hr을 그대로 사용하고 rightHr은 hr의 복제본이다.
        HRect leftHr = hr;
        // leftHr aliases hr, so the caller's rectangle is narrowed in place. rightHr is a separate
        // copy.
        HRect rightHr = hr.clone();
        leftHr.max.coord[axis] = curNode.getKey()[axis];
        rightHr.min.coord[axis] = curNode.getKey()[axis];

        // 3. targetPoint를 가르는 축을 가진 KdNode 가 먼저 검색될 것이다.
        // 왜냐하면 이 쪽이 targetPoint에 더 근접한 sub HRect를 가지고 있기 때문이다
        boolean targetInLeft = searchKey[axis] < curNode.getKey()[axis];
        KdNode nearerNode;
        HRect nearerHr;
        KdNode furtherNode;
        HRect furtherHr; 
        if(targetInLeft) {
            nearerNode = curNode.left;
            nearerHr = leftHr;
            furtherNode = curNode.right;
            furtherHr = rightHr;
        } else {
            nearerNode = curNode.right;
            nearerHr = rightHr;
            furtherNode = curNode.left;
            furtherHr = leftHr;
        }

        Tuple<Long> childMillisTaken;
        // 4. 먼저 targetPoint에 더 근접한 하위 트리를 재귀적으로 검색한다.
        childMillisTaken = nnbrFromJavaML(depth + 1, nearerNode, searchKey,
                    nearerHr, maxSqrDist, checker, timeout, nnNodes, traceSet);

        millisTaken.add(childMillisTaken);

        // 5. 지금까지 찾은 nearest neighbor 중 가장 먼 거리를 기준으로 더 먼 쪽 하위 트리를 가지치기한다.
        // 5.1 maxPriority값은 가장 멀리 있는 children의 squared distance다.
        float sqrDist;
        // Until nnNodes is at capacity, nothing is pruned.
        if(!nnNodes.isCapacityReached()) {
            sqrDist = Float.MAX_VALUE;
        } else {
            sqrDist = nnNodes.getMaxPriority();
        }
        maxSqrDist = Math.min(maxSqrDist, sqrDist);

        // 5.2 더 먼 쪽 sub HRect까지의 거리가 maxSqrDist보다 작으면
        // 그 하위 트리에 targetPoint에 더 근접한 노드가 있을 수도 있다.
        float[] closest = furtherHr.closest(searchKey);
        // The further side is searched only if its nearest point could beat the current worst
        // distance.
        if(Euclidean.sqrDist(searchKey, closest)< maxSqrDist) {

            // 5.3 curToSearchPointSqrDist < sqrDist 인지 판단한다.
            if(curToSearchPointSqrDist < sqrDist) {
                // (1) curNode가 더 가까우면 nnNodes에 삽입하고 maxSqrDist를 갱신한다.
                sqrDist = curToSearchPointSqrDist;
                // A null checker accepts every node. curNode is only considered for insertion when
                // the further side is searched.
                if(checker == null || checker.usable(curNode.kdNodeMeta)) {
                    nnNodes.insert(curNode, sqrDist);
                }
                if(nnNodes.isCapacityReached()) {
                    maxSqrDist = nnNodes.getMaxPriority();
                } else {
                    maxSqrDist = Float.MAX_VALUE;
                }
            }

            // (2) 더 먼 쪽 하위 트리도 검색한다.
            childMillisTaken = nnbrFromJavaML(depth + 1, furtherNode, searchKey, 
                    furtherHr, maxSqrDist, checker, timeout, nnNodes, traceSet);

            millisTaken.add(childMillisTaken);
        }

        return millisTaken;
    } 
   
    @Override
    public boolean equals(Object o) {
        // Compares tree structure through rootNode.equals plus the size and dimension fields.
        if(!(o instanceof KdTree)) return false;
        KdTree that = (KdTree) o;
        return (this.rootNode == null ? that.rootNode == null : that.rootNode != null && this.rootNode.equals(that.rootNode)) &&
                this.cntNodes == that.cntNodes &&
                this.numDimensions == that.numDimensions &&
                this.lenBufferBytes == that.lenBufferBytes;
    }

    @Override
    public String toString() {
    	if(this.rootNode != null) {
    		// An empty tree prints as "".
    		return this.rootNode.toString(0);
    	}
        return "";
    }

}
