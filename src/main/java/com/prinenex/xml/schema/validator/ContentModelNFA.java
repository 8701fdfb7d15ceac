/*
 * Compiles an XML Schema content model of particles, sequences, choices, all groups, elements and
 * wildcards into a nondeterministic finite automaton, then walks it to match child element names.
 * The model methods build Submachines recursively, each a start and a finish Vertex joined by
 * epsilon edges and by consuming Transitions labelled with a Term. Each vertex and consuming
 * transition is also registered in the owning ContentModelNFA. A repeated particle is built once
 * and cloned with duplicate. A Traverser tracks the set of current vertices and advances it one
 * element name at a time, handling an all group apart by keeping a list of its unmatched
 * particles.
 */
package com.prinenex.xml.schema.validator;

import com.prinenex.xml.schema.ElementDeclaration;
import com.prinenex.xml.schema.ModelGroup;
import com.prinenex.xml.schema.Particle;
import com.prinenex.xml.schema.SchemaConstants;
import com.prinenex.xml.schema.Term;
import com.prinenex.xml.schema.Wildcard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ContentModelNFA implements SchemaConstants
{
	/**
	 * A consuming edge; equality and hash combine term, origin and destination, so two edges for
	 * the same term between the same vertices are equal.
	 */
	public static class Transition
	{
		Term term;
		Vertex origin;
		Vertex dest;
		
		Transition(Term term, Vertex origin, Vertex dest)
		{
			this.term = term;
			this.origin = origin;
			this.dest = dest;
		}
		
		public int hashCode()
		{
			return term.hashCode() ^ origin.hashCode() ^ dest.hashCode();
		}

		public boolean equals(Object ob)
		{
			if (ob instanceof Transition) {
				Transition tx = (Transition)ob;
				return term.equals(tx.term) &&
				       origin.equals(tx.origin) &&
				       dest.equals(tx.dest);
			} else
				return false;
		}
	}
	
	
	/**
	 * A state of the automaton; id is its index in the owner's vertex list, epsilon edges are
	 * stored as bare destination vertices and consuming edges as Transition objects.
	 */
	public static class Vertex
	{
		ContentModelNFA nfa;
		int id;
		ArrayList epsilonTransitions;
		ArrayList consumingTransitions;
		
		Vertex(ContentModelNFA nfa, int id)
		{
			this.nfa = nfa;
			this.id = id;
			epsilonTransitions = new ArrayList();
			consumingTransitions = new ArrayList();
		}
		
		void createEpsilonTransition(Vertex dest)
		{
			epsilonTransitions.add(dest);
		}
		
		/**
		 * Registers the edge both on this vertex and in the automaton-wide list.
		 */
		void createConsumingTransition(Term term, Vertex dest)
		{
			Transition tx = new Transition(term, this, dest);
			consumingTransitions.add(tx);
			nfa.consumingTransitions.add(tx);
		}
		
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append("vertex id ");
			sb.append(id);
			sb.append(":\n");
			Iterator it = epsilonTransitions.iterator();
			while (it.hasNext()) {
				Vertex v = (Vertex)it.next();
				sb.append("epsilon -> ");
				sb.append(v.id);
				sb.append("\n");
			}
			it = consumingTransitions.iterator();
			while (it.hasNext()) {
				Transition tx = (Transition)it.next();
				switch (tx.term.getTermType()) {
				case TT_WILDCARD:
					Wildcard wc = (Wildcard)tx.term;
					switch (wc.getNamespaceConstraintMode()) {
					case NC_ANY:
						sb.append("*");
						break;
						
					case NC_NOT:
						sb.append("[not ");
						sb.append(wc.getNotNamespaceURI());
						sb.append("]:*");
						break;
						
					case NC_SET:
						sb.append(wc.getNamespaceSet().toString());
						sb.append(":*");
						break;
					}
					break;
	
				case TT_ELEMENT:
					ElementDeclaration ed = (ElementDeclaration)tx.term;
					sb.append(ed.getNamespaceURI());
					sb.append(":");
					sb.append(ed.getLocalName());
					break;
				}
				sb.append(" -> ");
				sb.append(tx.dest.id);
				sb.append("\n");
			}
			return sb.toString();
		}
	}
	
	/**
	 * A fragment with one entry and one exit vertex; composition only adds epsilon edges at these
	 * two points, and finish may be moved forward as a sequence grows.
	 */
	public static class Submachine
	{
		Vertex start;
		Vertex finish;
		
		Submachine()
		{
			start = null;
			finish = null;
		}
		
		Submachine(Vertex start, Vertex finish)
		{
			this.start = start;
			this.finish = finish;
		}
		
		/**
		 * Breadth-first search over both kinds of edge from start, so it must run before finish is
		 * linked onward to other fragments, as modelParticle does right after modelTerm; finish is
		 * added up front so it is included even if unreachable.
		 */
		Vertex[] getContents()
		{
			HashSet contents = new HashSet();
			LinkedList q = new LinkedList();
			q.add(start);
			contents.add(start);
			contents.add(finish);
			
			while (! q.isEmpty()) {
				Vertex v = (Vertex)q.remove(0);
				Iterator it = v.epsilonTransitions.iterator();
				while (it.hasNext()) {
					Vertex vPrime = (Vertex)it.next();
					// HashSet.add returns false for a vertex already seen, which stops repetition
					// loops from cycling forever.
					if (contents.add(vPrime))
						q.add(vPrime);
				}
				it = v.consumingTransitions.iterator();
				while (it.hasNext()) {
					Transition tx = (Transition)it.next();
					Vertex vPrime = tx.dest;
					if (contents.add(vPrime))
						q.add(vPrime);
				}
			}
			return (Vertex[])contents.toArray(new Vertex[0]);
		}
		
		/**
		 * Returns count fragments of the same shape: index 0 is this fragment itself and each
		 * further one is a fresh copy whose edges are remapped through map to point inside the
		 * copy, while Term objects are shared; count must be at least 1.
		 */
		Submachine[] duplicate(int count)
		{
			ContentModelNFA nfa = start.nfa;
			Vertex[] oldContents = getContents();
			int l = oldContents.length;
			Vertex[] newContents = new Vertex[l];
			HashMap map = new HashMap();
			Submachine[] result = new Submachine[count];
			Submachine sm;
			Vertex v;
			Transition tx;
			int n;
			
			// the first copy is this submachine itself
			result[0] = this;
			
			for (n = 1; n < count; n++) {
				// The old-to-new mapping is rebuilt for every copy, and newContents is reused as
				// scratch storage.
				map.clear();
				int i;
				for (i = 0; i < l; i++) {
					newContents[i] = nfa.createVertex();
					map.put(oldContents[i], newContents[i]);
				}
				for (i = 0; i < l; i++) {
					Iterator it = oldContents[i].epsilonTransitions.iterator();
					while (it.hasNext()) {
						v = (Vertex)it.next();
						newContents[i].createEpsilonTransition((Vertex)map.get(v));
					}
					it = oldContents[i].consumingTransitions.iterator();
					while (it.hasNext()) {
						tx = (Transition)it.next();
						newContents[i].createConsumingTransition(tx.term, (Vertex)map.get(tx.dest));
					}
				}
				sm = new Submachine();
				sm.start = (Vertex)map.get(start);
				sm.finish = (Vertex)map.get(finish);
				result[n] = sm;
			}
			
			return result;
		}


		public String toString()
		{
			Vertex[] contents = getContents();
			StringBuffer sb = new StringBuffer();
			sb.append("-- begin submachine: start ");
			sb.append(start.id);
			sb.append(", finish ");
			sb.append(finish.id);
			sb.append("\n");
			for (int i = 0; i < contents.length; i++) {
				sb.append(contents[i].toString());
				sb.append("\n  --------\n");
			}
			sb.append("-- end submachine\n");
			return sb.toString();
		}
		
		public Traverser createTraverser()
		{
			return new Traverser(this);
		}
		
	}
	
	/**
	 * Simulates the automaton by holding every vertex the input read so far can reach; currentAll,
	 * when not null, lists the particles of an active all group still unmatched.
	 */
	public static class Traverser
	{
		Submachine sm;
		Set currentVertices;
		Vertex goal;
		
		Traverser()
		{
			currentVertices = new HashSet();
			goal = null;
			currentAll = null;
		}
		Traverser(Submachine sm)
		{
			this();
			this.sm = sm;
			currentVertices.add(sm.start);
			goal = sm.finish;
			// The start set already includes everything reachable by epsilon edges, so isFinished
			// is correct before any element is read.
			followEpsilonTransitions();
		}

		void followEpsilonTransitions()
		{
			LinkedList q = new LinkedList(currentVertices);
			while (! q.isEmpty()) {
				Vertex v = (Vertex)q.remove(0);
				Iterator it = v.epsilonTransitions.iterator();
				while (it.hasNext()) {
					Vertex vPrime = (Vertex)it.next();
					if (currentVertices.add(vPrime))
						q.add(vPrime);
				}
			}
		}
		
		/**
		 * Consumes one child name and returns the Term that accepts it, or null. Inside an all
		 * group the name is tried against the remaining particles first; if none match and all
		 * those left are optional the group is left, otherwise the name is rejected.
		 */
		Term followConsumingTransition(String namespaceURI, String localName)
		{
			Term term = null;
			Term tt;

			if (currentAll != null) {
				term = matchAll(namespaceURI, localName);
				if (term != null)
					return term;
				
				if (canFinishAll())
					currentAll = null;
				
				else
					return null;
			}
			
			// would like to make this more efficient by maintaining
			//  a set of vertices in the state table for a given term
			//   type
	
			List lastVertices = new ArrayList(currentVertices);
			Iterator itv = lastVertices.iterator();
			// The set is rebuilt from scratch: only destinations of matching edges survive, then
			// their epsilon closure is added.
			currentVertices.clear();

			Transition rtx = null;

			Vertex v;
			Transition tx;
			while (itv.hasNext()) {
				v = (Vertex)itv.next();
				Iterator ittx = v.consumingTransitions.iterator();
				while (ittx.hasNext()) {
					tx = (Transition)ittx.next();

					// Only the first matching transition is kept; a later match passes this test
					// only if it is the same object, so at most one destination enters the new
					// set.
					if (((tt = termMatchesName(tx.term, namespaceURI, localName)) != null) &&
						((rtx == null) || (rtx == tx))) {
						rtx = tx;
						term = tt;
						currentVertices.add(tx.dest);
					}
				}
			}
			
			followEpsilonTransitions();
			if (rtx != null) {
				// a model group transition is always an <xs:all> group
				if (rtx.term.getTermType() == TT_MODEL_GROUP) {
					// Entering an all group loads its particles and consumes the current name from
					// that list; termMatchesName already accepted the name against the same items,
					// so matchAll finds it.
					initializeAll((ModelGroup)rtx.term);
					term = matchAll(namespaceURI, localName);
					if (term == null)
						throw new RuntimeException();
				}
				
				return term;
			} else 
				return null;
		}
		
		List currentAll = null;
		

		void initializeAll(ModelGroup mg)
		{
			int l = mg.getLength();
			currentAll = new LinkedList();
			int i;
			for (i = 0; i < l; i++) 
				currentAll.add(mg.getItem(i));
		}
		
		/**
		 * Removes and returns the first remaining particle's matching term, so each particle of
		 * the all group matches once; the result may be a substitution group member or the
		 * wildcard rather than the declared element.
		 */
		Term matchAll(String namespaceURI, String localName)
		{
			if (currentAll == null)
				return null;
				
			Particle p;
			Term t;
			Iterator it = currentAll.iterator();
			while (it.hasNext()) {
				p = (Particle)it.next();
				t = p.getTerm();
				if ((t = termMatchesName(t, namespaceURI, localName)) != null) {
					it.remove();
					return t;
				}
			}
			return null;
		}
		
		/**
		 * True when no all group is active or every unmatched particle has minOccurs 0.
		 */
		boolean canFinishAll()
		{
			if (currentAll == null)
				return true;
				
			Particle p;
			Iterator it = currentAll.iterator();
			while (it.hasNext()) {
				p = (Particle)it.next();
				if (p.getMinOccurs() != 0)
					return false;
			}
			return true;
		}
	
		public boolean isFinished()
		{
			return canFinishAll() && (currentVertices.contains(goal));
		}
	}
	
	
	public ContentModelNFA()
	{
		vertices = new ArrayList();
		consumingTransitions = new ArrayList();
	}
	
	/**
	 * Vertices in creation order; each vertex's id equals its index here.
	 */
	ArrayList vertices;
	ArrayList consumingTransitions;

	/**
	 * Null-safe equality, where null stands for no namespace.
	 */
	static boolean streq(String s1, String s2)
	{
		return (s1 == null) ? (s2 == null) : s1.equals(s2);
	}
	
	/**
	 * Returns the term that accepts the name, or null: for an all group the matching item's term,
	 * for an element the declaration or one of its substitution group members, for a wildcard the
	 * wildcard. An NC_SET lookup passes the namespace directly, so a null namespace matches a
	 * ##local entry.
	 */
	static Term termMatchesName(Term term, String namespaceURI, String localName)
	{
		switch (term.getTermType()) {
		case TT_MODEL_GROUP:
			ModelGroup mg = (ModelGroup)term;
			// only <xs:all> groups appear as consuming transitions
			if (mg.getCompositor() != CO_ALL)
				throw new RuntimeException();
			
			int i;
			Term st;
			for (i = 0; i < mg.getLength(); i++) {
				st = mg.getItem(i).getTerm();
				if ((st = termMatchesName(st, namespaceURI, localName)) != null)
					return st;
			}
			return null;
		case TT_WILDCARD:
			Wildcard wc = (Wildcard)term;
			switch (wc.getNamespaceConstraintMode()) {
			case NC_ANY:
				return wc;
			case NC_NOT:
				return !streq(namespaceURI, wc.getNotNamespaceURI()) ? wc : null;
			case NC_SET:
				return wc.getNamespaceSet().contains(namespaceURI) ? wc : null;
			default:
				throw new RuntimeException();
			}
			
		case TT_ELEMENT:
			ElementDeclaration decl = (ElementDeclaration)term;
			if (streq(namespaceURI, decl.getNamespaceURI()) && streq(localName, decl.getLocalName()))
				return term;
			Iterator it = decl.getSubstitutionGroupMembers().iterator();
			while (it.hasNext()) {
				decl = (ElementDeclaration)it.next();
				if (streq(namespaceURI, decl.getNamespaceURI()) && streq(localName, decl.getLocalName()))
					return decl;
			}
			return null;
	
		}
		throw new RuntimeException();
	}
	
	Vertex createVertex()
	{
		int id = vertices.size();
		Vertex v = new Vertex(this, id);
		vertices.add(v);
		return v;
	}
	
	/**
	 * One vertex acting as both start and finish accepts only empty content.
	 */
	Submachine createNullSubmachine()
	{
		Vertex v = createVertex();
		return new Submachine(v, v);
	}
	
	Submachine createSubmachine()
	{
		return new Submachine(createVertex(), createVertex());
	}
	
	Submachine modelAtomicTerm(Term t)
	{
		Submachine sm = createSubmachine();
		sm.start.createConsumingTransition(t, sm.finish);
		return sm;
	}
	
	/**
	 * Chains the items' fragments by an epsilon edge from each finish to the next start and moves
	 * the finish forward; items A, B give A.start through A.finish, epsilon to B.start, through
	 * B.finish.
	 */
	Submachine modelSequence(ModelGroup mg)
	{
		if (mg.getLength() == 0)
			return createNullSubmachine();
		
		Submachine smSeq = modelParticle(mg.getItem(0));	
		Submachine smPart;
		int i;
		for (i = 1; i < mg.getLength(); i++) {
			smPart = modelParticle(mg.getItem(i));
			smSeq.finish.createEpsilonTransition(smPart.start);
			smSeq.finish = smPart.finish;
		}
		return smSeq;
	}
	
	/**
	 * Fresh start and finish vertices fan out by epsilon edges to each alternative and back, so
	 * any one branch can be taken.
	 */
	Submachine modelChoice(ModelGroup mg)
	{
		if (mg.getLength() == 0)
			return createNullSubmachine();
		
		Submachine smChoice = createSubmachine();
		Submachine smPart;
		int i;
		for (i = 0; i < mg.getLength(); i++) {
			smPart = modelParticle(mg.getItem(i));
			smChoice.start.createEpsilonTransition(smPart.start);
			smPart.finish.createEpsilonTransition(smChoice.finish);
		}
		return smChoice;
	}
	
	/**
	 * Models the whole group as one consuming edge labelled by the group, which Traverser expands;
	 * if every item is optional an epsilon edge lets the group be skipped.
	 */
	Submachine modelAll(ModelGroup mg)
	{
		Submachine sm = modelAtomicTerm(mg);
		int i;
		for (i = 0; i < mg.getLength(); i++)
			if (mg.getItem(i).getMinOccurs() != 0)
				return sm;
		sm.start.createEpsilonTransition(sm.finish);
		return sm;
	}
	
	Submachine modelTerm(Term t)
	{
		switch (t.getTermType()) {
		case TT_MODEL_GROUP:
			ModelGroup mg = (ModelGroup)t;
			switch (mg.getCompositor()) {
			case CO_SEQUENCE:
				return modelSequence(mg);
			
			case CO_CHOICE:
				return modelChoice(mg);
			
			case CO_ALL:
				return modelAll(mg);
			
			default:
				throw new RuntimeException();
			}
	
		case TT_WILDCARD:
		case TT_ELEMENT:
			return modelAtomicTerm(t);
		
		default:
			throw new RuntimeException();
		}
		
	}
	

	
	/**
	 * Builds count copies of the term chained end to end, with epsilon shortcuts to the last
	 * copy's finish for the optional ones. For minOccurs 2, maxOccurs 4, count is 4 and exits
	 * follow copies 2, 3 or 4; for minOccurs 0 unbounded, count is 1 with a skip edge and a loop
	 * on that copy.
	 */
	Submachine modelParticle(Particle p)
	{
		int minOccurs = p.getMinOccurs();
		int maxOccurs = p.getMaxOccurs();
		Submachine smInner, smOuter;
	
		// A particle that may occur zero times accepts only empty content.
		if (maxOccurs == 0)
			return createNullSubmachine();
	
		if ((minOccurs == 1) && (maxOccurs == 1))
			return modelTerm(p.getTerm());
	
		// design as follows:
		// if maxOccurs = unbounded  count = max(1, minOccurs)
		// else count = maxOccurs
	
		// make count duplicates of p (term)
	
		// connect the individual terms with epsilons
		// omit from initial vertex to one of the internal
		// vertices if minOccurs = 0
	
		// connect final vertex to final vertices of last added
		// submachine
	
		// if unbounded, connect last added submachine to itself
	
		// if minOccurs = 0, add epsilon from original start to
		// original finish
	
		int count;
	
		smInner = modelTerm(p.getTerm());
		
		smOuter = createSubmachine();
	
		// maxOccurs of -1 means unbounded
		if (maxOccurs == -1)
			count = (minOccurs == 0) ? 1 : minOccurs;
		else
			count = maxOccurs;
				
	
		Submachine[] smPieces = smInner.duplicate(count);
		
		int i;
		for (i = 1; i < count; i++)
			smPieces[i - 1].finish.createEpsilonTransition(smPieces[i].start);
		
		if (minOccurs == 0) {
			smOuter.start.createEpsilonTransition(smOuter.finish);
			// The skip edge already covers zero occurrences, so the rest treats the particle as
			// minOccurs 1 and allows an exit after the first copy.
			minOccurs = 1;
		}
		
		// Each copy from index minOccurs on can jump straight to the last copy's finish, cutting
		// the repetition short once the minimum is met.
		for (i = minOccurs; i < count; i++)
			smPieces[i].start.createEpsilonTransition(smPieces[count - 1].finish);
	
		if (maxOccurs == -1) {
			// Lets the last copy repeat any number of times.
			smPieces[count - 1].finish.createEpsilonTransition(smPieces[count - 1].start);
		}
			
		smOuter.start.createEpsilonTransition(smPieces[0].start);
		smPieces[count - 1].finish.createEpsilonTransition(smOuter.finish);
		
		return smOuter;
	}

}
