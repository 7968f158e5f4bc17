/*
 * Creates a new, empty data block of a type the user picks in a small modal dialog, and adds it to
 * the cassette. The constructor fills the type map and combo box and builds the dialog once.
 * setSource shows the dialog, filled in with the last name and type, and reports whether OK was
 * pressed. start then creates the chosen class by reflection, names it and adds it. setController
 * must run before start, because start uses the stored cassette.
 */
package controller.loaders;

import controller.IOAction;
import controller.StopCallback;

import gui.EasyLayout;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import model.Cassette;
import model.PArray;
import model.PBasicProgram;
import model.PData;
import model.PImage;
import model.PMachineCode;
import model.PRawData;
import model.PString;

public class TemplateLoader implements IOAction
{
  /**
   * Cassette received in setController; start adds the new block to it.
   */
  private Cassette c;
  /**
   * The last accepted name and type label; setSource puts them back into the fields so the next
   * dialog starts from the previous choice.
   */
  private String name = "";
  private String type = "";

  /**
   * Set to true only by the OK button; setSource clears it before showing the dialog and returns
   * it, so closing the dialog any other way yields false.
   */
  private boolean accepted = false;

  private JTextField nameField = new JTextField(15);
  /**
   * Maps each display label to the block class it creates; LinkedHashMap keeps insertion order, so
   * the combo box lists the types in the order they are put below.
   */
  private LinkedHashMap<String, Class<? extends PData>> types = new LinkedHashMap<String, Class<? extends PData>>();
  private JComboBox<String> typeField = new JComboBox<>();
  private JDialog typeDialog = new JDialog();

  public TemplateLoader()
  {
    this.types.put("BASIC Program", PBasicProgram.class);
    this.types.put("Array", PArray.class);
    this.types.put("Video Memory", PImage.class);
    this.types.put("Machine Code", PMachineCode.class);
    this.types.put("String", PString.class);
    this.types.put("Raw data", PRawData.class);
    for (String s : this.types.keySet())
    {
      this.typeField.addItem(s);
    }

    this.init();
  }

  @Override
  public boolean isLoadingAction()
  {
    return true;
  }

  public void init()
  {
    // Modal, so setVisible(true) in setSource blocks until OK hides the dialog, and only then is
    // accepted read.
    this.typeDialog.setModal(true);
    this.typeDialog.setTitle("Choose file type");
    JPanel p = new JPanel(new EasyLayout());
    p.add(new JLabel("Type:"), "nh");
    p.add(this.typeField, "nh");
    p.add(new JLabel("Name:"), "nh");
    p.add(this.nameField, "nh");
    JButton okButton = new JButton("OK");
    // Makes Enter in the dialog act as the OK button.
    this.typeDialog.getRootPane().setDefaultButton(okButton);
    okButton.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          TemplateLoader.this.type = (String) TemplateLoader.this.typeField.getSelectedItem();
          TemplateLoader.this.name = TemplateLoader.this.nameField.getText();
          TemplateLoader.this.accepted = true;
          TemplateLoader.this.typeDialog.setVisible(false);
        }
      });
    p.add(new JLabel(""), "nh");
    p.add(okButton);
    this.typeDialog.setContentPane(p);
    this.typeDialog.pack();
  }

  @Override
  public boolean canStop()
  {
    return false;
  }

  @Override
  public String[] getMenuPath()
  {
    return new String[] { "New..." };
  }

  @Override
  public void setController(Cassette c, StopCallback s)
  {
    this.c = c;
  }

  @Override
  public boolean setSource()
  {
    this.accepted = false;

    this.nameField.setText(this.name);
    // On the first call type is still empty and matches no item; a non-editable JComboBox then
    // keeps its current selection.
    this.typeField.setSelectedItem(this.type);
    this.nameField.selectAll();
    this.typeField.requestFocusInWindow();

    // Opens the dialog with its top-left corner at the mouse pointer.
    Point pointer = MouseInfo.getPointerInfo().getLocation();
    this.typeDialog.setLocation(pointer.x, pointer.y);

    this.typeDialog.setVisible(true);
    return this.accepted;
  }

  @Override
  public void start()
  {
    PData block = null;
    try
    {
      // Looks up the class by the chosen label; newInstance needs an accessible no-argument
      // constructor.
      block = this.types.get(this.type).newInstance();
    }
    catch (InstantiationException | IllegalAccessException e)
    {

    }
    block.setName(this.name);
    this.c.addBlock(block, true);
  }

  @Override
  public void stop()
  {
    throw new UnsupportedOperationException();
  }
}
