/*
 * Serves as the base for decorators layered around a Component, each forwarding calls inward to
 * the one it wraps. The chain is linked both ways: the constructor points a wrapped decorator's
 * prevDecorator back at the new outer layer. onClose uses those links to unlink a decorator whose
 * type is no longer in the settings state, rewiring either the fragment or the outer neighbour to
 * the inner component. create builds the chain by reflection, wrapping in argument order, and
 * registers the outermost layer on the fragment.
 */
package com.jalranix.android.newscribble;

import com.actionbarsherlock.view.Menu;
import com.jalranix.android.scribble.Undoable;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Stack;

import soldebex.PDF.PDFViewCtrl;

public abstract class Decorator implements Component{
    private Component component;
    private Decorator prevDecorator = null;
    /**
     * This guards onCreate so that each decorator passes creation inward at most once.
     */
    boolean isCreated = false;
    
    public Decorator(){}
    
    public Decorator(Component pComponent){  
        component = pComponent;
        if(pComponent instanceof Decorator)
         ((Decorator)pComponent).prevDecorator = this;
    }
  
    public SettingsState getUState() {
      return component.getUState();
    }

    abstract SettingsState.Decorators getDecoratorType();

    public void openPDF(InputStream fis) throws IOException{
        component.openPDF(fis);
      }

    public void onClose() {
    	if(!getUState().hasDecorator(getDecoratorType())) {
    		// unlink this decorator from the chain
    		if(prevDecorator == null)
    			getFragment().setComponent(component);
    		else {
    			// The outer neighbour now wraps the inner component directly, and the inner
    			// decorator's back link is redirected to that neighbour.
    			prevDecorator.component = component;
    			if(component instanceof Decorator)
    				((Decorator)component).prevDecorator = prevDecorator;
    		}
    	}
    	// Close still travels inward after unlinking, so every layer receives it.
    	component.onClose();
    }

    public void onCreate(SettingsState.Decorators... pAnnotations) {
    	if(!isCreated) {
    		isCreated = true;
    		component.onCreate(pAnnotations);
    	}
    }
    
	@Override
	public CoreFragmentBase getFragment() {
		return component.getFragment();
	}

	@Override
	public PDFViewCtrl getPDFViewCtrl() {
		return component.getPDFViewCtrl();
	}

	@Override
	public void reOpen(boolean pInDecorator,SettingsState.Decorators... pAnnotations) {
		component.reOpen(pInDecorator,pAnnotations);
	}

	@Override
	public void addDecorations(boolean pInDecorator,SettingsState.Decorators... pDecorators) {
		component.addDecorations(pInDecorator,pDecorators);
	}

	@Override
	public void removeDecorations(SettingsState.Decorators... pDecorators) {
		component.removeDecorations(pDecorators);
	}
  
	@Override
	public void onPrepareOption(Menu pMenu) {
		component.onPrepareOption(pMenu);
	}
  
	@Override
	public Stack<Undoable> getUndos() {
		return component.getUndos();
	}
	
    public static Component create(Component pComponent,Class<? extends Decorator>... pDecorators){
        // The starting component must be a CoreFragmentBase; this cast happens outside the try
        // block.
        CoreFragmentBase cfb = (CoreFragmentBase)pComponent;
        try{
        	for(Class<? extends Decorator> decorator : pDecorators) {
        		// Each decorator class needs a public constructor taking a Component; for example,
        		// create(f, A.class, B.class) gives B wrapping A wrapping f.
        		Constructor<? extends Decorator> ctor =  decorator.getConstructor(Component.class);
        		pComponent = ctor.newInstance(pComponent);      		
        	}
        }
        catch(Exception e){     
            // Any reflection failure is rethrown unchecked with only its message, and setComponent
            // is then never reached.
            throw new RuntimeException(e.getMessage());
        }
        cfb.setComponent(pComponent);
        return pComponent;
    }

	@Override
	public Decorator returnDecorator(SettingsState.Decorators pCurrentType) {
		return component.returnDecorator(pCurrentType);
	}
	
	public Decorator returnPreviousDecorator() {
		return prevDecorator;
	}

}
