package unnamed;

import java.util.Arrays;
import java.util.Random;

/**
 * Representation of a permutation according to which shuffling is done.
 */
public interface ShuffleOrder
{
	/** Get this permutation, excluding items with source ids of the given range */
	ShuffleOrder cloneAndRemove(int from, int to);

	/**
	 * getFirstIndex() and getLastIndex() return the first and last source id in shuffled order,
	 * or -1 when the permutation is empty.
	 */
	int getFirstIndex();
	int getLastIndex();

	/**
	 * getPreviousIndex() and getNextIndex() return the source id just before or just after the
	 * given one, or -1 at either end. An id outside 0 to length-1 throws an index error.
	 */
	int getPreviousIndex(int sourceId);
	int getNextIndex(int sourceId);

	/**
	 * Inserts count new ids starting at firstSourceId at random positions. Existing ids at or
	 * above firstSourceId move up by count.
	 */
	ShuffleOrder cloneAndInsert(int firstSourceId, int count);

	ShuffleOrder cloneAndClear();

	int getLength();

	class DefaultShuffleOrder implements ShuffleOrder
	{
		public final int[] shuffled;
		public final int[] indexInShuffled;
		public final Random random;

		/**
		 * The mapping must be a permutation of 0 to length-1. Otherwise filling the reverse index
		 * goes out of bounds or overwrites entries.
		 */
		public DefaultShuffleOrder(int[] mapping, Random random)
		{
			this.shuffled = mapping; // shuffled[position] -> sourceId
			this.random = random;

			this.indexInShuffled = new int[mapping.length]; // indexInShuffled[sourceId] -> position
			for(int p = 0; p < mapping.length; p++)
				indexInShuffled[mapping[p]] = p;
		}

		public DefaultShuffleOrder(int length)
		{
			this(length, new Random());
		}

		public DefaultShuffleOrder(int length, Random random)
		{
			this(createShuffledList(length, random), random);
		}

		/**
		 * Inside-out Fisher–Yates shuffle: each i is placed at a random j no greater than i, and
		 * the value that was at j moves to i.
		 */
		public static int[] createShuffledList(int length, Random random)
		{
			int[] mapping = new int[length];

			for (int i = 0; i < length; i++)
			{
				int j = random.nextInt(i + 1);
				mapping[i] = mapping[j];
				mapping[j] = i;
			}

			return mapping;
		}

		@Override
		public int getLength()
		{
			return shuffled.length;
		}


		@Override
		public ShuffleOrder cloneAndRemove(int from, int to)
		{
			int length = to - from;

			// Assumes to is at least from and that the range lies within 0 to length-1. Ids above
			// the range move down by its length. For example, [4,2,0,3,1] with range 2 to 4
			// becomes [2,0,1].
			int[] subset = new int[shuffled.length - length];

			for (int i = 0, oi = 0; i < shuffled.length; i++)
			{
				// skip the range
				if (shuffled[i] >= from && shuffled[i] < to) {
					oi++;
					continue;
				}
				subset[i - oi] = shuffled[i] < from ? shuffled[i] : shuffled[i] - length;
			}

			// The child gets its own Random, seeded from this one, so a fixed parent seed gives
			// the same sequence of derived permutations.
			return new DefaultShuffleOrder(subset, new Random(random.nextLong()));
		}

		@Override
		public int getFirstIndex()
		{
			return shuffled.length > 0 ? shuffled[0] : -1;
		}

		@Override
		public int getLastIndex()
		{
			return shuffled.length > 0 ? shuffled[shuffled.length - 1] : -1;
		}

		@Override
		public int getPreviousIndex(int sourceId)
		{
			int posPrev = indexInShuffled[sourceId] - 1;
			return posPrev >= 0 ? shuffled[posPrev] : -1;
		}

		@Override
		public int getNextIndex(int sourceId)
		{
			int posNext = indexInShuffled[sourceId] + 1;
			return posNext < shuffled.length ? shuffled[posNext] : -1;
		}

		@Override
		public ShuffleOrder cloneAndInsert(int firstSourceId, int count)
		{
			int[] insertPositions = new int[count];
			int[] mapping = new int[count];

			// choose where to insert
			for (int i = 0; i < count; i++)
			{
				// Positions run from 0 to length inclusive, so new items may go at the very end.
				// Repeated positions put new items next to each other.
				insertPositions[i] = random.nextInt(shuffled.length + 1);
				// first, generate a permutation of the range we're inserting
				int j = random.nextInt(i + 1);
				mapping[i] = mapping[j];
				mapping[j] = i + firstSourceId; // this is the sourceId of new items
			}

			// sort positions
			Arrays.sort(insertPositions);

			int[] merged = new int[shuffled.length + count];

			// For example, shuffled=[1,0], firstSourceId=1, count=1 and insert position 1 give [2,1,0].
			for(int s = 0, insert = 0, add = 0; s < merged.length; s++)
				// if the current item is an inserted one
				if(insert < count && add == insertPositions[insert])
					merged[s] = mapping[insert++]; // set it
				else
					merged[s] = shuffled[add] >= firstSourceId ?
							shuffled[add++] + count : // increase its sourceId to reflect the insertions
							shuffled[add++]; // or insert an already existing item

			return new DefaultShuffleOrder(merged, new Random(random.nextLong()));
		}

		@Override
		public ShuffleOrder cloneAndClear()
		{
			return new DefaultShuffleOrder(0, new Random(random.nextLong()));
		}
	}
}
