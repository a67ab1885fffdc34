/*
 * Binary search tree of objects ordered by an IdcComparator, in which every node is itself a
 * SearchTree and each public operation first climbs to the root. All lookups go through treeOp,
 * which descends recursively and, by action code, returns null, picks between two neighbours with
 * the FuzzyComparator, inserts a leaf, or deletes the match. Found nodes and new leaves are then
 * moved upward by splay. Each node also carries first/last flags that mark the edges of runs of
 * consecutive entries: merge sets them when another tree's contents are added, and delete hands
 * them to neighbours. lock and unlock give a per-node flag that callers must pair themselves.
 */
package com.zaltatro.utilities;

import zendatra.common.IdcComparator;

public class SearchTree
{
  /**
   * m_isNew is true for a node made by insert until a later lookup reaches it through found.
   */
  protected boolean m_isNew = false;
  protected boolean m_isFirst = false;
  protected boolean m_isLast = false;
  /**
   * One-element array that serves as both the lock flag and the wait/notify monitor.
   */
  protected boolean[] m_isLocked = { false };

  /**
   * Action codes passed to treeOp.
   */
  protected static final int FIND = 0;
  protected static final int FUZZY = 1;
  protected static final int INSERT = 2;
  protected static final int DELETE = 3;

  protected IdcComparator m_compare = null; protected FuzzyComparator m_fuzzy = null; protected SearchTree m_parent = null; protected SearchTree m_left = null; protected SearchTree m_right = null;

  protected Object m_object = null;

  public SearchTree(IdcComparator compare, FuzzyComparator fuzzy, Object object)
  {
    this.m_compare = compare;
    this.m_fuzzy = fuzzy;
    this.m_parent = null;
    this.m_left = null;
    this.m_right = null;
    this.m_object = object;
    // A new node forms a one-entry run, so it is both first and last.
    this.m_isLast = true;
    this.m_isFirst = true;
    this.m_isNew = true;
  }

  /**
   * Waits while the flag is held, then takes it. unlock clears the flag and wakes one waiter.
   */
  public void lock()
    throws InterruptedException
  {
    synchronized (this.m_isLocked)
    {
      while (this.m_isLocked[0] != false)
      {
        this.m_isLocked.wait();
      }
      this.m_isLocked[0] = true;
    }
  }

  public void unlock()
    throws InterruptedException
  {
    synchronized (this.m_isLocked)
    {
      this.m_isLocked[0] = false;
      this.m_isLocked.notify();
    }
  }

  /**
   * Walks newBlock's tree in order from its smallest entry and finds or inserts each object here.
   * Every entry after the first loses both flags. The first entry is marked first only if it is
   * new. Example: merging {B,C} into a tree holding A and C gives B first=true, last=false, and C
   * first=false, last=false; C then gets back the last flag it had before.
   */
  public void merge(SearchTree newBlock)
  {
    SearchTree current = newBlock.getTopParent();
    current = current.findMinDescendent();

    boolean inBlock = false;
    boolean wasLast = false;
    SearchTree prev;
    do
    {
      SearchTree inserted = findOrInsert(current.getObject());
      wasLast = inserted.m_isLast;
      if (inserted.m_isNew != false)
      {
        if (inBlock != false)
        {
          inserted.m_isLast = false;
          inserted.m_isFirst = false;
        }
        else
        {
          inserted.m_isFirst = true;
          inserted.m_isLast = false;
          inBlock = true;
        }
      }
      else if (inBlock != false)
      {
        inserted.m_isFirst = false;
        inserted.m_isLast = false;
      }
      else
      {
        inBlock = true;
        inserted.m_isLast = false;
      }
      prev = inserted;
    }while ((current = current.findNext()) != null);

    // prev is never null, because the do-while runs at least once.
    if (prev.m_isNew != false)
    {
      prev.m_isLast = true;
    }
    else
      prev.m_isLast = wasLast;
  }

  public SearchTree findMin()
  {
    SearchTree current = getTopParent();
    return current.findMinDescendent();
  }

  public SearchTree findMinDescendent()
  {
    SearchTree t = this;
    while (t.m_left != null)
    {
      t = t.m_left;
    }
    return t;
  }

  protected static void setParent(SearchTree t, SearchTree p)
  {
    if (t != null)
    {
      t.m_parent = p;
    }
  }

  /**
   * Marks the node as seen and moves it toward the root.
   */
  protected void found()
  {
    this.m_isNew = false;
    splay();
  }

  // Moves this node up two levels per step; stops once its grandparent is the root.
  protected void splay()
  {
    SearchTree t = this; while (true)
    {
      SearchTree p = t.m_parent;
      if (p == null)
        break;
      SearchTree g = p.m_parent;
      if ((g == null) || (g.m_parent == null)) {
        break;
      }

      // g.m_parent is non-null here, so t first takes g's slot under the great-grandparent, then
      // the rotation rebuilds the three nodes under t.
      if (g.m_parent.m_left == g)
      {
        g.m_parent.m_left = t;
      }
      else
      {
        g.m_parent.m_right = t;
      }
      t.m_parent = g.m_parent;

      if (g.m_left == p)
      {
        // Left-left case: t ends on top with p as its right child and g as p's right child, and
        // the inner subtrees move across.
        if (p.m_left == t)
        {
          g.m_left = p.m_right;
          setParent(g.m_left, g);
          p.m_right = g;
          setParent(p.m_right, p);
          p.m_left = t.m_right;
          setParent(p.m_left, p);
          t.m_right = p;
          setParent(t.m_right, t);
        }
        else if (p.m_right == t)
        {
          // Left-right case: t ends on top with p on its left and g on its right, and t's former
          // children are split between them.
          p.m_right = t.m_left;
          setParent(p.m_right, p);
          g.m_left = t.m_right;
          setParent(g.m_left, g);
          g.m_parent = t;
          p.m_parent = t;
          t.m_left = p;
          t.m_right = g;
        }
        else
        {
          throw new Error("Splay operation failed;  tree corrupted.");
        }
      }
      else if (g.m_right == p)
      {
        // Mirror images of the two cases above for a right child of g.
        if (p.m_right == t)
        {
          g.m_right = p.m_left;
          setParent(g.m_right, g);
          p.m_left = g;
          setParent(p.m_parent, p);
          p.m_right = t.m_left;
          setParent(p.m_right, p);
          t.m_left = p;
          setParent(t.m_left, t);
        }
        else if (p.m_left == t)
        {
          g.m_right = t.m_left;
          setParent(g.m_right, g);
          p.m_left = t.m_right;
          setParent(p.m_left, p);
          p.m_parent = t;
          g.m_parent = t;
          t.m_right = p;
          t.m_left = g;
        }
        else
        {
          throw new Error("Splay operation failed;  tree corrupted.");
        }
      }
      else
      {
        throw new Error("Splay operation failed;  tree corrupted.");
      }
    }
  }

  /**
   * In-order successor: the leftmost node of the right subtree, otherwise the first ancestor
   * reached from a left child. With in-order A,B,C and B at the root, A gives B and C gives null.
   */
  public SearchTree findNext()
  {
    if (this.m_right != null)
    {
      return this.m_right.findMinDescendent();
    }

    SearchTree t = this;
    SearchTree parent = t.m_parent;
    if (parent == null)
    {
      return null;
    }
    while ((parent != null) && (t == parent.m_right))
    {
      t = parent;
      parent = t.m_parent;
    }

    return parent;
  }

  /**
   * Returns the exact match if present. Otherwise it returns whichever neighbour of the missing
   * position the FuzzyComparator prefers.
   */
  public SearchTree findFuzzy(Object object)
  {
    return treeOp(object, FUZZY);
  }

  /**
   * Links the new leaf upward only; the caller sets the child pointer.
   */
  protected SearchTree insert(Object object)
  {
    SearchTree r = new SearchTree(this.m_compare, this.m_fuzzy, object);
    r.m_parent = this;
    r.m_isNew = true;
    return r;
  }

  public SearchTree getTopParent()
  {
    SearchTree p = null;
    SearchTree current = this;
    while ((p = current.m_parent) != null)
    {
      current = p;
    }

    return current;
  }

  public SearchTree getRight()
  {
    return this.m_right;
  }

  public boolean isLast()
  {
    return this.m_isLast;
  }

  /**
   * In-order predecessor, the mirror of findNext.
   */
  public SearchTree findPrev()
  {
    if (this.m_left != null)
    {
      return this.m_left.findMaxDescendent();
    }
    SearchTree t = this;
    SearchTree parent = t.m_parent;
    if (parent == null)
    {
      return null;
    }
    while ((parent != null) && (t == parent.m_left))
    {
      t = parent;
      parent = t.m_parent;
    }
    return parent;
  }

  public SearchTree findNextOrPrev(boolean next)
  {
    if (next)
    {
      return findNext();
    }
    return findPrev();
  }

  public boolean isFirstOrLast(boolean checkFirst)
  {
    if (checkFirst)
    {
      return isFirst();
    }
    return isLast();
  }

  public SearchTree findMax()
  {
    SearchTree current = getTopParent();
    return current.findMaxDescendent();
  }

  public SearchTree findMaxDescendent()
  {
    SearchTree t = this;
    while (t.m_right != null)
    {
      t = t.m_right;
    }
    return t;
  }

  protected void postInsert()
  {
    splay();
  }

  public SearchTree getLeft()
  {
    return this.m_left;
  }

  // action: 0 find, 1 fuzzy find, 2 find or insert, 3 delete.
  protected synchronized SearchTree treeOp(Object object, int action) {
    // Only the current node is synchronized at each step. A positive result means the object sorts
    // after this node.
    int compare = this.m_compare.compare(object, this.m_object);
    if (compare > 0)
    {
      if (this.m_right != null)
      {
        return this.m_right.treeOp(object, action);
      }

      switch (action)
      {
      case FIND:
        return null;
      case FUZZY:
        // The missing object would sit right of this node, so this node is its predecessor and
        // findNext gives its successor. At the tree's end this node is returned without asking the
        // FuzzyComparator.
        SearchTree otherTree = findNext();
        if (otherTree == null)
        {
          found();
          return this;
        }
        Object preferred = this.m_fuzzy.fuzzyChoose(object, this.m_object, otherTree.m_object);
        // Compared by reference: any other returned object selects this node.
        if (preferred == otherTree.m_object)
        {
          otherTree.found();
          return otherTree;
        }
        found(); return this;
      case DELETE:
        return null;
      case INSERT:
        // The new leaf is attached and then splayed. The caller gets it with isNew true and both
        // flags set.
        SearchTree tmp = this.m_right = insert(object);
        this.m_right.postInsert();
        return tmp;
      }
      return null;
    }
    if (compare < 0)
    {
      if (this.m_left != null)
      {
        return this.m_left.treeOp(object, action);
      }

      switch (action)
      {
      case FIND:
        return null;
      case FUZZY:
        SearchTree otherTree = findPrev();
        if (otherTree == null)
        {
          found();
          return this;
        }
        Object preferred = this.m_fuzzy.fuzzyChoose(object, this.m_object, otherTree.m_object);
        if (preferred == otherTree.m_object)
        {
          otherTree.found();
          return otherTree;
        }
        found(); return this;
      case INSERT:
        SearchTree tmp = this.m_left = insert(object);
        this.m_left.postInsert();
        return tmp;
      case DELETE:
        return null;
      }
      return null;
    }
    // An equal key is deleted for DELETE. For every other action it counts as found, so
    // inserting an existing object returns the existing node with isNew false.
    if (action == DELETE)
    {
      return delete();
    }

    found();
    return this;
  }

  public boolean isFirst()
  {
    return this.m_isFirst;
  }

  /**
   * Returns null when the object is absent or matches a lone root.
   */
  public SearchTree delete(Object object)
  {
    SearchTree top = getTopParent();
    SearchTree t = top.treeOp(object, DELETE);

    return t;
  }

  public SearchTree find(Object object)
  {
    SearchTree top = getTopParent();
    return top.treeOp(object, FIND);
  }

  protected SearchTree delete()
  {
    // Before unlinking, a node that is first but not last makes its successor first. A node that
    // is last but not first makes its predecessor last.
    if ((this.m_isFirst) && (!this.m_isLast))
    {
      SearchTree tmp = findNext();
      if (tmp != null)
      {
        tmp.m_isFirst = true;
      }
    }
    if ((this.m_isLast) && (!this.m_isFirst))
    {
      SearchTree tmp = findPrev();
      if (tmp != null)
      {
        tmp.m_isLast = true;
      }
    }
    // A lone root cannot be unlinked: it keeps its object and null is returned.
    if ((this.m_parent == null) && (this.m_left == null) && (this.m_right == null))
    {
      return null;
    }
    if ((this.m_left == null) && (this.m_right == null))
    {
      if (this == this.m_parent.m_left)
      {
        this.m_parent.m_left = null;
      }
      else
      {
        this.m_parent.m_right = null;
      }
      return this;
    }
    // The root node object stays the root: it takes its only child's object, flags and children,
    // and the child node drops out.
    if ((this.m_left == null) && (this.m_parent == null))
    {
      SearchTree right = this.m_right;
      Object tmp = this.m_object;
      this.m_object = this.m_right.m_object;
      this.m_right.m_object = tmp;

      this.m_isFirst = this.m_right.m_isFirst;
      this.m_isLast = this.m_right.m_isLast;
      this.m_left = this.m_right.m_left;
      this.m_right = this.m_right.m_right;
      setParent(this.m_left, this);
      setParent(this.m_right, this);
      return right;
    }
    if ((this.m_right == null) && (this.m_parent == null))
    {
      SearchTree left = this.m_left;
      Object tmp = this.m_object;
      this.m_object = left.m_object;
      left.m_object = tmp;

      this.m_isFirst = left.m_isFirst;
      this.m_isLast = left.m_isLast;
      this.m_left = left.m_left;
      this.m_right = left.m_right;
      setParent(this.m_left, this);
      setParent(this.m_right, this);
      return left;
    }
    // A non-root node with one child has that child spliced into its place.
    if ((this.m_left == null) && (this.m_parent.m_left == this))
    {
      this.m_parent.m_left = this.m_right;
      setParent(this.m_right, this.m_parent);
      return this;
    }if ((this.m_left == null) && (this.m_parent.m_right == this))
    {
      this.m_parent.m_right = this.m_right;
      this.m_right.m_parent = this.m_parent;
      setParent(this.m_right, this.m_parent);
      return this;
    }if ((this.m_right == null) && (this.m_parent.m_left == this))
    {
      this.m_parent.m_left = this.m_left;
      setParent(this.m_left, this.m_parent);
      return this;
    }if ((this.m_right == null) && (this.m_parent.m_right == this))
    {
      this.m_parent.m_right = this.m_left;
      setParent(this.m_left, this.m_parent);
      return this;
    }

    // Two children: take the successor's value, then remove the successor node.
    SearchTree min = this.m_right.findMinDescendent();
    Object tmp = this.m_object;
    this.m_object = min.m_object;
    // The flags follow the moved object. min has no left child, so the recursive delete ends in
    // the leaf or one-child case.
    this.m_isFirst = min.m_isFirst;
    this.m_isLast = min.m_isLast;
    min.m_isFirst = false;
    min.m_isLast = false;
    min.m_object = tmp;
    return min.delete();
  }

  public boolean isNew()
  {
    return this.m_isNew;
  }

  /**
   * Inserts the object if absent; isNew on the result tells the two cases apart.
   */
  public SearchTree findOrInsert(Object object)
  {
    SearchTree top = getTopParent();
    return top.treeOp(object, INSERT);
  }

  public Object getObject()
  {
    return this.m_object;
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 66643 $"; } 
}
