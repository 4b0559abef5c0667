/*
 * Represents one stored file or folder of a given document type as a lazy tree node. Children are
 * created when the node is expanded and sorted with folders first, then by name ignoring case.
 * Documents are read on demand and cached, except templates, which are read as they are listed so
 * that their icons are available. The node also renames, creates numbered folders, deletes after
 * confirmation, and pastes copies under free numbered names. Drops are accepted only onto folders
 * of the same document type.
 */
package NorriNix;

import com.mirivia.storage.ConfigNode;
import com.mirivia.storage.StorageException;
import com.mirivia.swingEx.tree.DraggableTree;
import com.mirivia.swingEx.tree.LazyTreeNode;
import com.mirivia.utils.ResourceHandler;
import com.mirivia.utils.SystemHelper;
import com.mirivia.utils.Utils;

import java.awt.Color;
import java.awt.Cursor;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Objects;
import java.util.Optional;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public final class DocNode extends LazyTreeNode implements Comparable {
   private static Icon folderIcon = new ImageIcon(ResourceHandler.Img.IMG_FOLDER.getImage());
   private ConfigNode file;
   private NorriNix.DocumentTypeE docType;
   /**
    * Cached document. Template children receive it from createChild; other nodes fill it on the
    * first getDocument call.
    */
   private WinDoc document;
   /**
    * When true, delete asks the user first, and the same flag is passed to ConfigNode.delete.
    */
   boolean confirmDelete;
   /**
    * While false, loadChildren adds no children and reports the node not loaded, so it loads when
    * first expanded.
    */
   public static boolean loadChildren = false;

   private DocNode(Icon icon, ConfigNode file, NorriNix.DocumentTypeE docType, WinDoc document) {
      super(icon);
      this.confirmDelete = true;
      this.file = file;
      this.docType = docType;
      this.document = document;
   }

   public DocNode(Icon icon, ConfigNode file, NorriNix.DocumentTypeE docType) {
      this(icon, file, docType, (WinDoc)null);
   }

   final boolean isPattern() {
      // Calls getDocument, so it may read the file from storage.
      return this.docType == NorriNix.DocumentTypeE.typeTemplate && this.getDocument() instanceof PatternDoc;
   }

   @Override
   public final Color getColor() {
      // For a directory the first test fails, so isPattern is not evaluated and no file read
      // occurs.
      return !this.file.isDirectory() && this.isPattern() ? Color.red : Color.black;
   }

   @Override
   public final String toString() {
      // The root shows its name localized through the bundle; other nodes show the raw file name.
      return this.isEditable() ? this.file.getName() : Utils.localize(this.file.getName(), NorriNix.bundle);
   }

   public final ConfigNode getFile() {
      return this.file;
   }

   /**
    * Reads the file once and re-attaches the file on every call. Any Throwable is logged and
    * reported and null is returned, leaving `document` null so the next call retries; callers must
    * handle null.
    */
   public final WinDoc getDocument() {
      try {
         if (this.document == null) {
            this.document = (WinDoc)this.file.read();
         }

         this.document.setFile(this.file);
         return this.document;
      } catch (Throwable ex) {
         SystemHelper.logException(ex);
         NorriNix.getInstance().reportError(ex, "Invalid file : " + this.file.description());
         return null;
      }
   }

   /**
    * Template read errors propagate to loadChildren, which reports that child and leaves it out.
    */
   private DocNode createChild(ConfigNode child) throws StorageException {
      DocNode node;
      if (child.isDirectory()) {
         node = new DocNode(folderIcon, child, this.docType);
      } else if (this.docType == NorriNix.DocumentTypeE.typeTemplate) {
         // templates are loaded up front so the node can show the template's icon
         WinDoc doc = (WinDoc)child.read();
         node = new DocNode(doc.getIcon(), child, this.docType, doc);
      } else {
         node = new DocNode(null, child, this.docType);
      }
      return node;
   }

   @Override
   public final boolean loadChildren() {
      if (!loadChildren) {
         return false;
      } else {
         // A child that fails to build maps to null and is filtered out; the rest are sorted with
         // compareTo.
         this.file.listChildren().stream().map((child) -> {
            try {
               return this.createChild(child);
            } catch (Exception ex) {
               NorriNix.getInstance().reportError(ex, NorriNix.bundle.getString("Inv_File") + child.description());
               return null;
            }
         }).filter(Objects::nonNull).sorted().distinct().forEach(this::add);
         return true;
      }
   }

   @Override
   public final boolean canAddChild() {
      return this.file.isDirectory();
   }

   @Override
   public final boolean canDrag() {
      return this.isEditable();
   }

   @Override
   public final boolean isEditable() {
      return !this.isRoot();
   }

   @Override
   public final String getTooltip() {
      // Combines the file name with its last-modified time converted to the system time zone.
      return this.file.getName() + ' ' + Utils.formatDateTime(LocalDateTime.ofInstant(Instant.ofEpochMilli(this.file.lastModified()), ZoneId.systemDefault()));
   }

   @Override
   public final void rename(String name) {
      try {
         // The new name is a sibling in the same parent folder; a storage failure is reported and
         // nothing is thrown.
         this.file.renameTo(this.file.getParent().getChild(name));
      } catch (StorageException ex) {
         NorriNix.getInstance().reportError(ex);
      }

   }

   @Override
   public final LazyTreeNode createFolder() {
      // The folder name is the localized base name followed by 0, 1, 2 and so on. If suffixes 0
      // and 1 already exist, the new folder gets 2.
      int i;
      ConfigNode folder;
      // first free numbered name
      for(i = 0; (folder = this.file.getChild(NorriNix.bundle.getString("Nuova_Directory") + i)).exists(); ++i) {
         ;
      }

      // a read-only store refuses it, as it refuses a save
      try {
         folder.createNew(true);
      } catch (StorageException ex) {
         NorriNix.getInstance().reportError(ex);
         return null;
      }
      return new DocNode(folderIcon, folder, this.docType);
   }

   @Override
   public final boolean delete(DraggableTree tree) {
      if (this.file != null && this.file.isDeletable()) {
         if (this.confirmDelete && !NorriNix.getInstance().confirmDelete("", this.file.getName())) {
            return false;
         } else {
            tree.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            boolean deleted;
            try {
               this.file.delete(this.confirmDelete);
               deleted = true;
            } catch (StorageException ex) {
               NorriNix.getInstance().reportError(ex);
               return false;
            } finally {
               tree.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }

            return deleted;
         }
      } else {
         return false;
      }
   }

   @Override
   public final boolean isRemovable() {
      return !this.isRoot();
   }

   @Override
   public final void refreshFlags() {
      // Enabled for files and for empty folders; a folder with children is disabled.
      this.enabled = !this.file.isDirectory() || this.file.listChildren().isEmpty();
   }

   final void openDocument() {
      NorriNix.getInstance().openType(NorriNix.docType(this.docType), this.file.isDirectory(), this.file);
   }

   /**
    * Copies this node's file or folder into the target folder and returns a node for the copy. If
    * the source is gone, or if the target lies inside the source, nothing is copied. The result is
    * empty when all nine names are taken or an error occurs.
    */
   final Optional<DocNode> pasteInto(DocNode target) {
      if (!this.file.exists()) {
         JOptionPane.showMessageDialog(NorriNix.getInstance(), ResourceHandler.String.FILE_NEXISTS.toString());
      } else if (!this.file.contains(target.file)) {
         ConfigNode copy = target.file.getChild(this.file.getName());

         try {
            // the plain name first, then numbered variants "(1)" to "(8)"
            for(int i = 0; i < 9; ++i) {
               boolean directory = this.file.isDirectory();
               boolean copied;
               // createNew returning false means the name is taken. For example, with "A" and
               // "A(1)" present, the copy becomes "A(2)".
               if (!copy.createNew(directory)) {
                  copied = false;
               } else {
                  if (directory) {
                     copy.copyTreeFrom(this.file, null, null, false);
                  } else {
                     copy.copyFrom(this.file, false);
                  }
                  copied = true;
               }

               if (copied) {
                  return Optional.of(this.createChild(copy));
               }

               copy = target.file.getChild(this.file.getName() + "(" + Integer.toString(i + 1) + ")");
            }

            JOptionPane.showMessageDialog(NorriNix.getInstance(), NorriNix.bundle.getString("File_exist"));
         } catch (Exception ex) {
            NorriNix.getInstance().reportError(ex);
         }
      }

      return Optional.empty();
   }

   final boolean isFolder() {
      return this.file.isDirectory();
   }

   final NorriNix.DocumentTypeE getDocType() {
      return this.docType;
   }

   @Override
   public final boolean canDrop(LazyTreeNode node) {
      // Allows drops only onto a folder that is not already the dragged node's parent, and only
      // for the same document type; the cast assumes the dragged node is a DocNode.
      return this.file.isDirectory() && node.getParent() != this && this.docType == ((DocNode)node).docType;
   }

   @Override
   public final int compareTo(Object other) {
      DocNode node = (DocNode)other;
      // folders first, then by name ignoring case
      return this.file.isDirectory() == node.file.isDirectory() ? this.file.getName().compareToIgnoreCase(node.file.getName()) : (this.file.isDirectory() ? -1 : 1);
   }
}
