/*
 * Annotation processor that, for each type annotated with ViewController, generates an abstract
 * presenter class in the same package, extending BasePresenter parameterized by that view type.
 * createPresenter derives the class name and adds a constructor that passes a BaseActivity and a
 * views argument on to super. addRunFunction then adds one public void method per executable
 * member of the view, whose body forwards the call with the same arguments to each view through
 * callbackUI and forEach. Each file is written through the Filer; an IOException is printed, and
 * the remaining annotated types are still processed.
 */
package com.syteza.clone.frame;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import java.io.IOException;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Filer;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.util.Elements;

/**
 * presenter注解
 *
 */
@SupportedAnnotationTypes("com.syteza.clone.frame.ViewController")
public class PresenterProcessor extends AbstractProcessor {
    private Filer filer;
    private Elements elementUtils;
    private static final String PREFIX_PRESENTER = "Abstract";
    private static final String SUFFIX_PRESENTER = "Presenter";
    private static final String MVP_PACKAGE = "com.syteza.clone.frame.mvp";

    @Override
    public synchronized void init(ProcessingEnvironment environment) {
        super.init(environment);
        this.filer = environment.getFiler();
        this.elementUtils = environment.getElementUtils();
    }

    @Override
    public boolean process(Set<? extends TypeElement> set, RoundEnvironment environment) {

        environment.getElementsAnnotatedWith(ViewController.class).forEach((element) -> {
            PackageElement componentPackage = this.elementUtils.getPackageOf(element);
            String packageName = componentPackage.getQualifiedName().toString();
            TypeSpec.Builder presenter = this.createPresenter(packageName, element.getSimpleName().toString());
            element.getEnclosedElements().forEach((el) -> {
                if (el instanceof ExecutableElement) {
                    this.addRunFunction(presenter, (ExecutableElement) el);
                }
            });
            JavaFile javaFile = JavaFile.builder(packageName, presenter.build()).build();
            try {
                javaFile.writeTo(filer);
            } catch (IOException e) {
                System.out.println("创建presenter失败");
                e.printStackTrace();
            }
        });

        // Returning false leaves the annotation unclaimed, so other processors can still handle
        // it.
        return false;
    }

    private TypeSpec.Builder createPresenter(String packageName, String viewName) {
        System.out.println("视图接口：" + viewName);
        String interfaceName = viewName.startsWith("I") ? viewName.substring(1) : viewName;
        String presenterName = interfaceName.endsWith("View") ? interfaceName.substring(0, interfaceName.lastIndexOf("View")) : interfaceName;
        presenterName = PREFIX_PRESENTER + presenterName + SUFFIX_PRESENTER;
        ParameterizedTypeName parentPresenter = ParameterizedTypeName.get(ClassName.get(MVP_PACKAGE, "BasePresenter"), ClassName.get(packageName, viewName));
        ParameterSpec.Builder context = ParameterSpec.builder(ClassName.get(MVP_PACKAGE, "BaseActivity"), "context");
        ParameterSpec.Builder views = ParameterSpec.builder(ClassName.get(packageName, viewName, ".."), "views");
        MethodSpec.Builder constructor = MethodSpec.constructorBuilder().addParameter(context.build()).addParameter(views.build()).addStatement("super(context, views)").addModifiers(Modifier.PUBLIC);
        return TypeSpec.classBuilder(presenterName).superclass(parentPresenter).addModifiers(Modifier.PUBLIC, Modifier.ABSTRACT).addMethod(constructor.build());
    }

    private void addRunFunction(TypeSpec.Builder presenter, ExecutableElement function) {
        System.out.println("接口功能：" + function.getSimpleName());
        String funName = function.getSimpleName().toString();
        TypeName returnType = TypeName.get(function.getReturnType());
        // Generated methods are void whatever the view method returns.
        MethodSpec.Builder methodBuilder = MethodSpec.methodBuilder(funName).addModifiers(Modifier.PUBLIC).returns(TypeName.VOID);
        StringBuilder stringBuilder = new StringBuilder(funName);
        stringBuilder.append("(");
        function.getParameters().forEach((parameter) -> {
            methodBuilder.addParameter(ParameterSpec.get(parameter));
            // Adds a comma before every parameter except the first, which is detected by '(' still
            // being the last character: parameters a and b give show(a,b).
            if (stringBuilder.indexOf("(") != stringBuilder.length() - 1) {
                stringBuilder.append(",");
            }
            stringBuilder.append(parameter.getSimpleName());
        });
        stringBuilder.append(")");
        // The body is emitted as raw source text, so callbackUI and forEach are checked only when
        // the generated class is compiled. For example, show(a,b) becomes
        // callbackUI(()->forEach(view -> view.show(a,b))).
        methodBuilder.addStatement("callbackUI(()->forEach(view -> view." + stringBuilder + "))");
        presenter.addMethod(methodBuilder.build());
    }
}
