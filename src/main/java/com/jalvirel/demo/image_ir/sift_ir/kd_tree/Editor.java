package com.jalvirel.demo.image_ir.sift_ir.kd_tree;

/**
 * Called with the current object of a node; the returned object is stored there.
 */
public interface Editor {
    /**
     * Returns the object to be assigned to the node. When called back the
     * parameter holds the old object or null if the node is vacant.
     */
    public KdNodeMeta edit(KdNodeMeta current) throws KeyDuplicateException;

    abstract class BaseEditor implements Editor {
        final KdNodeMeta kdNodeMeta;

        public BaseEditor(KdNodeMeta kdNodeMeta) {
            this.kdNodeMeta = kdNodeMeta;
        }

        @Override
        public abstract KdNodeMeta edit(KdNodeMeta current) throws KeyDuplicateException;

    }

    /**
     * Regains control if the node already has an object. Use replacer to change
     * the object. Useful if one wants lazy instantiation of value objects.
     */
    class OptionalInserter extends BaseEditor {

        public OptionalInserter(KdNodeMeta val) {
            super(val);
        }

        @Override
        public KdNodeMeta edit(KdNodeMeta current) {
            // Keeps an existing object and only fills a vacant node.
            return current == null ? kdNodeMeta : current;
        }
    }

    /**
     * Used by insert to throw an exception if a node already has an object,
     * i.e. abort overwrite.
     */
    class Inserter extends BaseEditor {

        public Inserter(KdNodeMeta kdNodeMeta) {
            super(kdNodeMeta);
        }

        @Override
        public KdNodeMeta edit(KdNodeMeta current) throws KeyDuplicateException {
            // A non-null current means the key is already present, so insertion is refused.
            if (current == null) {
                return kdNodeMeta;
            } else {
                throw new KeyDuplicateException();
            }
        }
    }

    /**
     * Replace the object in the node without reference.
     */
    class Replacer extends BaseEditor {

        public Replacer(KdNodeMeta val) {
            super(val);
        }

        @Override
        public KdNodeMeta edit(KdNodeMeta current) {
            // Always returns the new object, whatever the node held.
            return kdNodeMeta;
        }
    }
}
