/*
 * Checks a fixed expression string against regular expressions for a "condition?a:b" form and for
 * a "name(...)" call form, printing markers as it goes. With "GJS" there is no '?', so it prints
 * 33 and then GJS, and the call pattern does not match.
 */
package cn.com.quavovik.psbc.service.guiyuan.test;

public class Test {
	public static void main(String[] args) {
		String expression = "GJS";
		if(expression.matches("[^\\?]*\\?[^\\:]*\\:.*"))
        {
			System.out.println("111");
			if(!expression.matches("[^\\?]*\\?[^\\:\\?]*\\:[^\\:\\?]*"))
			{
				System.out.println("sss");
			}
        }
        else
        	System.out.println(33);
		// Only the text before the first "==" is kept for the call-form check.
		String[] expressions =  expression.split("==");
        expression = expressions[0];
        System.out.println(expression);
        if(expression.matches("\\w*\\(.*\\)"))
        {
        	System.out.println("1111");
        }
	}

}
