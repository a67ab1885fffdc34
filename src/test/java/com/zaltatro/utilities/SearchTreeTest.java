/*
 * Exercises SearchTree as an ordered binary tree of Integers. It is built with a comparator, a
 * fuzzy comparator that returns the closer of two candidates, and the root value. The tests cover
 * insertion with duplicate detection, in-order walking via findMin and findNext, exact and nearest
 * lookup, deletion, and merge, which adds another tree's values as a run whose first and last
 * nodes are flagged.
 */
package com.zaltatro.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import zendatra.common.IdcComparator;

public class SearchTreeTest
{
  @Test
  public void treeKeepsOrderFindsNearestAndMarksRuns()
  {
    IdcComparator byValue = (a, b) -> ((Integer)a).compareTo((Integer)b);
    FuzzyComparator nearest = (wanted, a, b) ->
      Math.abs((Integer)wanted - (Integer)a) <= Math.abs((Integer)wanted - (Integer)b) ? a : b;
    SearchTree tree = new SearchTree(byValue, nearest, 50);
    for (int value : new int[] { 20, 80, 10, 30, 70, 90, 60 })
    {
      assertTrue(tree.findOrInsert(value).isNew());
    }
    // Inserting an existing value reports isNew false and adds nothing, as the in-order list
    // shows.
    assertFalse(tree.findOrInsert(30).isNew());
    assertEquals(List.of(10, 20, 30, 50, 60, 70, 80, 90), inOrder(tree));
    assertNull(tree.find(55));
    // For 58, 60 is 2 away and 50 is 8 away, so 60 wins. For 53, 50 is 3 away against 7 for 60.
    assertEquals(60, tree.findFuzzy(58).getObject());
    assertEquals(50, tree.findFuzzy(53).getObject());
    tree.delete(30);
    tree.delete(80);
    assertEquals(List.of(10, 20, 50, 60, 70, 90), inOrder(tree));

    SearchTree block = new SearchTree(byValue, nearest, 25);
    block.findOrInsert(27);
    tree.merge(block);
    // After merge, 25 and 27 sit between 20 and 50 in order. The run's first node is 25 and its
    // last is 27.
    assertTrue(tree.find(25).isFirst() && !tree.find(25).isLast());
    assertTrue(tree.find(27).isLast() && !tree.find(27).isFirst());
  }

  @Test
  public void deleteReturnsTheRemovedEntryAndKeepsRunEdges()
  {
    IdcComparator byValue = (a, b) -> ((Integer)a).compareTo((Integer)b);
    FuzzyComparator first = (wanted, a, b) -> a;
    SearchTree tree = new SearchTree(byValue, first, 50);
    tree.findOrInsert(40);
    tree.findOrInsert(70);
    SearchTree block = new SearchTree(byValue, first, 60);
    block.findOrInsert(65);
    tree.merge(block);
    // 50 has two children and its successor 60 starts the run 60, 65.
    assertEquals(50, tree.delete(50).getObject());
    // The successor 60 fills the deleted node's place and keeps its first-of-run flag, and 65
    // stays last.
    assertTrue(tree.find(60).isFirst() && !tree.find(60).isLast());
    assertTrue(tree.find(65).isLast() && !tree.find(65).isFirst());

    SearchTree pair = new SearchTree(byValue, first, 1);
    pair.findOrInsert(2);
    // Deleting the root of a two-node tree returns the removed node and leaves 2 as the only
    // value.
    assertEquals(1, pair.delete(1).getObject());
    assertEquals(List.of(2), inOrder(pair));
  }

  private static List<Object> inOrder(SearchTree tree)
  {
    List<Object> values = new ArrayList<>();
    for (SearchTree t = tree.findMin(); t != null; t = t.findNext())
    {
      values.add(t.getObject());
    }
    return values;
  }
}
