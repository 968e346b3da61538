package unnamed;

import java.util.Arrays;
import java.util.Random;

/**
 * Representation of a permutation according to which shuffling is done.
 */
public interface jk6
{
	/** Get this permutation, excluding items with source ids of the given range */
	jk6 a(int from, int to);

	/**
	 * b() and f() return the first and last source id in shuffled order, or -1 when the
	 * permutation is empty.
	 */
	int b();
	int f();

	/**
	 * c() and d() return the source id just before or just after the given one, or -1 at either
	 * end. An id outside 0 to length-1 throws an index error.
	 */
	int c(int sourceId);
	int d(int sourceId);

	/**
	 * Inserts count new ids starting at firstSourceId at random positions. Existing ids at or
	 * above firstSourceId move up by count.
	 */
	jk6 e(int firstSourceId, int count);

	jk6 g();

	int getLength();

	class a implements jk6
	{
		public final int[] b;
		public final int[] c;
		public final Random a;

		/**
		 * The mapping must be a permutation of 0 to length-1. Otherwise filling the reverse index
		 * goes out of bounds or overwrites entries.
		 */
		public a(int[] mapping, Random random)
		{
			this.b = mapping; // b[position] -> sourceId
			this.a = random;

			this.c = new int[mapping.length]; // c[sourceId] -> position
			for(int p = 0; p < mapping.length; p++)
				c[mapping[p]] = p;
		}

		public a(int length)
		{
			this(length, new Random());
		}

		public a(int length, Random random)
		{
			this(h(length, random), random);
		}

		/**
		 * Inside-out Fisher–Yates shuffle: each i is placed at a random j no greater than i, and
		 * the value that was at j moves to i.
		 */
		public static int[] h(int length, Random random)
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
			return b.length;
		}


		@Override
		public jk6 a(int from, int to)
		{
			int length = to - from;

			// Assumes to is at least from and that the range lies within 0 to length-1. Ids above
			// the range move down by its length. For example, [4,2,0,3,1] with range 2 to 4
			// becomes [2,0,1].
			int[] subset = new int[b.length - length];

			for (int i = 0, oi = 0; i < b.length; i++)
			{
				// skip the range
				if (b[i] >= from && b[i] < to) {
					oi++;
					continue;
				}
				subset[i - oi] = b[i] < from ? b[i] : b[i] - length;
			}

			// The child gets its own Random, seeded from this one, so a fixed parent seed gives
			// the same sequence of derived permutations.
			return new jk6.a(subset, new Random(a.nextLong()));
		}

		@Override
		public int b()
		{
			return b.length > 0 ? b[0] : -1;
		}

		@Override
		public int f()
		{
			return b.length > 0 ? b[b.length - 1] : -1;
		}

		@Override
		public int c(int sourceId)
		{
			int posPrev = c[sourceId] - 1;
			return posPrev >= 0 ? b[posPrev] : -1;
		}

		@Override
		public int d(int sourceId)
		{
			int posNext = c[sourceId] + 1;
			return posNext < b.length ? b[posNext] : -1;
		}

		@Override
		public jk6 e(int firstSourceId, int count)
		{
			int[] insertPositions = new int[count];
			int[] mapping = new int[count];

			// choose where to insert
			for (int i = 0; i < count; i++)
			{
				// Positions run from 0 to length inclusive, so new items may go at the very end.
				// Repeated positions put new items next to each other.
				insertPositions[i] = a.nextInt(b.length + 1);
				// first, generate a permutation of the range we're inserting
				int j = a.nextInt(i + 1);
				mapping[i] = mapping[j];
				mapping[j] = i + firstSourceId; // this is the sourceId of new items
			}

			// sort positions
			Arrays.sort(insertPositions);

			int[] merged = new int[b.length + count];

			// For example, b=[1,0], firstSourceId=1, count=1 and insert position 1 give [2,1,0].
			for(int s = 0, insert = 0, add = 0; s < merged.length; s++)
				// if the current item is an inserted one
				if(insert < count && add == insertPositions[insert])
					merged[s] = mapping[insert++]; // set it
				else
					merged[s] = b[add] >= firstSourceId ?
							b[add++] + count : // increase its sourceId to reflect the insertions
							b[add++]; // or insert an already existing item

			return new jk6.a(merged, new Random(a.nextLong()));
		}

		@Override
		public jk6 g()
		{
			return new jk6.a(0, new Random(a.nextLong()));
		}
	}
}
