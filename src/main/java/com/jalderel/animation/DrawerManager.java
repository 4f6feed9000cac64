/*
 * Builds the application's side navigation drawer: a header with an avatar, then items that switch
 * views or act on the project shared through PrimaryPresenter.SLIDE_CONTAINER. Open lists the
 * .ffxml files in the root directory and loads the chosen one. Save either asks for a name or
 * reuses the container's stored file name. Save and export act only while the create view is
 * showing. On desktop a quit item is added that shuts the app down through the lifecycle service.
 * Each call appends items to the drawer, so calling it twice on one drawer would list them twice.
 */
package com.jalderel.animation;

import i18n.Messages;
import com.jalderel.animation.views.PrimaryPresenter;
import com.gluonhq.charm.down.Platform;
import com.gluonhq.charm.down.Services;
import com.gluonhq.charm.down.plugins.LifecycleService;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.Avatar;
import com.gluonhq.charm.glisten.control.Dialog;
import com.gluonhq.charm.glisten.control.NavigationDrawer;
import com.gluonhq.charm.glisten.control.Toast;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import java.io.File;
import java.util.ArrayList;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;

public class DrawerManager {
	 /**
     * Builds the navigation drawer of the application: a header and
     * the navigation items.
     * 
     * @param app the MobileApplication
     */
    public static void buildDrawer(final MobileApplication app) {
    	// Every header, item and dialog text comes from this bundle; ResourceBundle.getString
    	// throws if a key is missing.
    	ResourceBundle messages=Messages.getBundle();
        final NavigationDrawer drawer = app.getDrawer();
 
        // Header
        final NavigationDrawer.Header header = new NavigationDrawer.Header(
        		messages.getString("drawer.head.title"),
        		messages.getString("drawer.head.subtitle"),
                new Avatar(21, new Image(DrawerManager.class.getResourceAsStream("/pen-512.png"))));
        drawer.setHeader(header);
 
        // Items
        final NavigationDrawer.Item homeItem = new NavigationDrawer.Item(messages.getString("drawer.homeItem.title"), 
                MaterialDesignIcon.HOME.graphic());
        homeItem.setOnMouseClicked(e->MobileApplication.getInstance().switchView("gallery"));
        
        final NavigationDrawer.Item newFileItem = new NavigationDrawer.Item(messages.getString("drawer.newFileItem.titile"),
                MaterialDesignIcon.ADD.graphic());
        newFileItem.setOnMouseClicked(e->{
        		// The create view is switched to first. Only when switchView gives an empty
        		// Optional is a new project started in the shared container.
        		Optional pv = MobileApplication.getInstance().switchView("create");
        		if(!pv.isPresent()){
        			PrimaryPresenter.SLIDE_CONTAINER.newProject();
        		}
        });
        
        final NavigationDrawer.Item openFileItem = new NavigationDrawer.Item(messages.getString("drawer.openFileItem.title"), 
                MaterialDesignIcon.FOLDER_OPEN.graphic());
        
        openFileItem.setOnMouseClicked(e->{
        		// The create view is shown before the dialog opens, so a loaded project appears
        		// there.
        		MobileApplication.getInstance().switchView("create");
        	    ArrayList<String> dialogData = new ArrayList<>();
                // Only names ending in ".ffxml" are offered, with the extension removed:
                // "walk.ffxml" is listed as "walk". The extension is added back when the file is
                // loaded.
                String pathnames[] = AnimationApplication.getRootDir().list();
                assert pathnames!=null;
                for (String pathname:pathnames) {
	    			  if (pathname.endsWith(".ffxml")) {
	    				  dialogData.add(pathname.replace(".ffxml", ""));
	    			  }
                }
                ListView fileListView = new ListView(FXCollections.observableList(dialogData));
                Dialog dialog = new Dialog<>();
                Label message = new Label(messages.getString("dialog.open.headerText"));
                message.setStyle("-fx-font-family: 'Microsoft YaHei'; -fx-font-size: 12pt");
                dialog.setTitle(message);
                dialog.setContent(fileListView);
                Button okButton = new Button(messages.getString("dialog.open.okbutton"));
                okButton.setOnAction(e2->{
                	ObservableList selectedIndices = fileListView.getSelectionModel().getSelectedIndices();
                	// With nothing selected, the dialog stays open and its title label shows the
                	// invalid-name text instead.
                	if(selectedIndices.size()==0){
                			message.setText(messages.getString("dialog.open.invalidFileName"));
                			return;
                	}
                	ObservableList<String> items = fileListView.getItems();
                	// Each selected index loads its file into the same container. A ListView
                	// selects one row by default, so this normally loads a single project.
                	for(Object index: selectedIndices){
                		File dest = new File(AnimationApplication.getRootDir(), items.get((int)index).toString()+".ffxml");
                    		PrimaryPresenter.SLIDE_CONTAINER.loadProject(dest);
                	}
                	dialog.hide();
                });
                Button cancelButton = new Button(messages.getString("dialog.save.cancelbutton"));
                cancelButton.setOnAction(e2->dialog.hide());
                dialog.getButtons().addAll(okButton, cancelButton);
                // showAndWait blocks this handler until one of the two buttons hides the dialog.
                dialog.showAndWait();
        });
        
        
        final NavigationDrawer.Item saveFileItem = new NavigationDrawer.Item(messages.getString("drawer.saveFileItem.title"), MaterialDesignIcon.SAVE.graphic());
        saveFileItem.setOnMouseClicked(e->{
        	// The create view is compared by identity with the current view, so saving does
        	// nothing on any other view. Optional.get throws if no "create" view is registered.
        	if(MobileApplication.getInstance().getView()==MobileApplication.getInstance().retrieveView("create").get()){
        		String filename;
        		// A null or blank stored file name means the project has never been named, so the
        		// user is asked for one. Otherwise the stored name is reused.
        		if((filename = PrimaryPresenter.SLIDE_CONTAINER.getFileName())==null||filename.trim().equals("")){
        			TextField fileName = new TextField();
        			Dialog<Boolean> dialog = new Dialog<>();
        			Label message = new Label(messages.getString("dialog.save.headerText"));
        			message.setStyle("-fx-font-family: 'Microsoft YaHei'; -fx-font-size: 12pt");
        			dialog.setTitle(message);
        			dialog.setContent(fileName);
        			Button okButton = new Button(messages.getString("dialog.save.okbutton"));
        			okButton.setOnAction(e2->{
        				// A blank entry keeps the dialog open with result false and shows the
        				// invalid-name text.
        				if (fileName.getText().trim().equals("")) {
        					message.setText(messages.getString("dialog.save.invalidFileName"));
        					dialog.setResult(false);
        					return;
        				}
        				// The entry is trimmed and given the extension: " clip " is saved as
        				// "clip.ffxml" in the root directory, with "clip" passed as the project
        				// name.
        				File dest = new File(AnimationApplication.getRootDir(), fileName.getText().trim()+".ffxml");
        				boolean rs = PrimaryPresenter.SLIDE_CONTAINER.saveProject(fileName.getText().trim(), dest);
        				dialog.setResult(rs);
        				dialog.hide();
        			});
        			Button cancelButton = new Button(messages.getString("dialog.save.cancelbutton"));
        			cancelButton.setOnAction(e2->{
        				dialog.setResult(false);
        				dialog.hide();
        			});
        			dialog.getButtons().addAll(okButton, cancelButton);
        			dialog.setOnShown(e3->fileName.requestFocus());
        			// The result is true only after the OK button's saveProject call succeeded.
        			// Cancel, and any blank entry before it, leave it false, so no toast is shown.
        			Optional<Boolean> rs = dialog.showAndWait();
        			if(rs.isPresent()&&rs.get()){
        				Toast toast = new Toast(messages.getString("dialog.save.result")+AnimationApplication.getRootDir().getAbsolutePath());
        				toast.show();
        			}
        			
        		}else{
        			// The stored name is used as the file name without change. The project name is
        			// the text before its first dot, so "walk.ffxml" gives "walk" and
        			// "my.walk.ffxml" gives "my".
        			File dest = new File(AnimationApplication.getRootDir(), filename);
        			boolean saved = PrimaryPresenter.SLIDE_CONTAINER.saveProject(filename.split("\\.")[0], dest);
        			if(saved){
        				Toast toast = new Toast(messages.getString("dialog.save.result")+AnimationApplication.getRootDir().getAbsolutePath());
        				toast.show();
        			}
        		}
        		
        	}
        })
        ;
        
        
        final NavigationDrawer.Item exportItem = new NavigationDrawer.Item(messages.getString("drawer.exportItem.title"), 
        		MaterialDesignIcon.IMPORT_EXPORT.graphic());
        exportItem.setOnMouseClicked(e->{
        	// Like save, export runs only while the create view is the current view.
        	if(MobileApplication.getInstance().getView()==MobileApplication.getInstance().retrieveView("create").get()){
        		PrimaryPresenter.SLIDE_CONTAINER.exportMovie();
        	}
        
        });
        
        final NavigationDrawer.Item userinfoItem = new NavigationDrawer.Item(messages.getString("userinfo.title"), 
        		MaterialDesignIcon.VERIFIED_USER.graphic());
        userinfoItem.setOnMouseClicked(e->MobileApplication.getInstance().switchView("userinfo"));
       
        // Items appear in the drawer in this order. On desktop the quit item is appended after
        // them.
        drawer.getItems().addAll(
                homeItem,
                newFileItem,
                openFileItem, 
                saveFileItem,
                exportItem,
                userinfoItem
                );
 
        if (Platform.isDesktop()) {
            final NavigationDrawer.Item quitItem = new NavigationDrawer.Item(messages.getString("drawer.quitItem.title"), 
                    MaterialDesignIcon.EXIT_TO_APP.graphic());
            // Shutdown is triggered when the item becomes selected, not on a mouse click. If no
            // LifecycleService is available, ifPresent does nothing and the app keeps running.
            quitItem.selectedProperty().addListener((obs, oldValue, newValue) -> {
                if (newValue) {
                    Services.get(LifecycleService.class).ifPresent(LifecycleService::shutdown);
                }
            });
            drawer.getItems().add(quitItem);
        }
    }
}
