package com.callazo.green.builder.foundation.serialization.controls;

import com.callazo.green.builder.foundation.entities.controls.ControlLibrarianDirector;
import com.callazo.green.builder.foundation.serialization.controls.bacview.BacviewControlSerializerLibrarian;
import com.callazo.green.builder.foundation.serialization.controls.graphic.ExpressControlSerializerLibrarian;
import com.callazo.green.builder.foundation.serialization.controls.graphic.ExtensionProvidedControlSerializer;
import com.callazo.green.builder.foundation.serialization.controls.graphic.ExtensionProvidedControlSerializerFactory;
import com.callazo.green.builder.foundation.serialization.controls.graphic.GraphicControlSerializerLibrarian;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.bacview.BacviewView1;
import com.callazo.green.builder.foundation.view.bacview.BacviewView2;
import com.callazo.green.builder.foundation.view.express.ExpressAreaView;

import java.util.HashMap;

/**
 * Each ControlSerializerLibrarian is associated with a view type which can have many different
 * sets of Controls.
 *
 */
public class ControlSerializerLibrarianDirector {

    /**
   * HashMap of ControlSerializerLibrarian objects, indexed by view class
   */
  protected HashMap<Class, ControlSerializerLibrarian> controlSerializersLibrarian = new HashMap<Class, ControlSerializerLibrarian>();

  /**
   * Creates a new instance of ControlSerializerLibrarianDirector
   */
  public ControlSerializerLibrarianDirector(ControlLibrarianDirector controlLibrarianDirector) {
        // All librarians are built eagerly here, so an unknown view class later fails in
        // getControlSerializerLibrarian rather than being created on demand.
        init(controlLibrarianDirector);
  }

    private void init(ControlLibrarianDirector controlLibrarianDirector) {


        // One extension serializer instance is shared by the graphic and express librarians.
        ExtensionProvidedControlSerializer extensionProvidedControlSerializer =
                    new ExtensionProvidedControlSerializerFactory().create();


        ControlSerializerLibrarian controlSerializerLibrarian =
                new GraphicControlSerializerLibrarian( controlLibrarianDirector.getControlLibrarian( GraphicView.class ),
                        extensionProvidedControlSerializer );

        controlSerializersLibrarian.put(GraphicView.class, controlSerializerLibrarian);

        // place the express area view's library in the hashmap
        controlSerializerLibrarian = new ExpressControlSerializerLibrarian( controlLibrarianDirector.getControlLibrarian( ExpressAreaView.class ),
                 extensionProvidedControlSerializer);

        controlSerializersLibrarian.put(ExpressAreaView.class, controlSerializerLibrarian);

        // The two Bacview view types each get their own librarian and factory but use the same
        // serializer set, and neither enables extension controls.
        controlSerializerLibrarian = new BacviewControlSerializerLibrarian( controlLibrarianDirector.getControlLibrarian( BacviewView1.class ));

        controlSerializersLibrarian.put(BacviewView1.class, controlSerializerLibrarian);

        controlSerializerLibrarian = new BacviewControlSerializerLibrarian( controlLibrarianDirector.getControlLibrarian( BacviewView2.class ));

        controlSerializersLibrarian.put(BacviewView2.class, controlSerializerLibrarian);

    }

    /**
   * Retrieves the appropriate Control Serializer Librarian for the given view class.
   *
   * @param viewClass the view class returned by getViewClass()
   * @return the ControlSerializerLibrarian instance matching the given viewClass
   */
  public ControlSerializerLibrarian getControlSerializerLibrarian(Class viewClass) {
    // The lookup is by exact view class, so a subclass of a registered view is rejected with an
    // exception.
    if ( controlSerializersLibrarian.containsKey( viewClass ) ) {
      return controlSerializersLibrarian.get( viewClass );
    } else {
      throw new RuntimeException("View class ( '" + viewClass.getName() + "' ) not found in ControlSerializerLibrarianDirector");
    }
  }

  /**
   * Returns a list of all the known ControlSerializerLibrarian objects known by this director.
   * @return the list described above...
   */
  public ControlSerializerLibrarian[] getControlSerializerLibrarians() {

    // The array order follows HashMap iteration and is not guaranteed.
    ControlSerializerLibrarian[] controlSerializerLibrarianArray = new ControlSerializerLibrarian[controlSerializersLibrarian.size()];

    controlSerializersLibrarian.values().toArray(controlSerializerLibrarianArray);

    return controlSerializerLibrarianArray;
  }

}
